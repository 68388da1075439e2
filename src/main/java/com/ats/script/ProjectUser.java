package com.ats.script;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * A member of a project, as declared in the {@code users} element of {@code .atsProjectProperties}:
 * a name, an email, a picture and the system (login) names the member works under.
 */
public class ProjectUser {

	private final String name;
	private final String email;
	private final String[] systemNames;
	private final Path picture;

	/**
	 * @param name        the display name, null when not given
	 * @param email       the email, null when not given
	 * @param systemNames the system names, never null
	 * @param picture     the picture file, null when not given
	 */
	ProjectUser(final String name, final String email, final String[] systemNames, final Path picture) {
		this.name = name;
		this.email = email;
		this.systemNames = systemNames;
		this.picture = picture;
	}

	/**
	 * @param identity a name, an email or a system name
	 * @return true when it is this user's name, email or one of the system names, ignoring case
	 */
	public boolean matches(final String identity) {
		if (identity == null) {
			return false;
		}
		// equalsIgnoreCase is false for a null argument, so a missing name or email never matches.
		if (identity.equalsIgnoreCase(name) || identity.equalsIgnoreCase(email)) {
			return true;
		}
		// systemNames must not be null or this loop throws.
		for (final String systemName : systemNames) {
			if (identity.equalsIgnoreCase(systemName)) {
				return true;
			}
		}
		return false;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String[] getSystemNames() {
		return systemNames;
	}

	/** @return the picture file encoded in Base64, null when the user has none or it cannot be read */
	public String getPicBase64() {
		try {
			final byte[] content = getPicture();
			return content == null ? null : Base64.getEncoder().encodeToString(content);
		} catch (final IOException e) {
			return null;
		}
	}

	/** The content of the picture file, null when the user has none. */
	byte[] getPicture() throws IOException {
		// The file is read again on every call; nothing is cached.
		return picture == null ? null : Files.readAllBytes(picture);
	}
}
