package com.ats.tools.report.network;

import com.ats.tools.report.models.Image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * The screenshot miniature of an action, reduced to a small JPEG so the page
 * does not carry full-size screenshots.
 */
final class NetworkTimelineShot {

	/**
	 * Maximum width of the miniature, in pixels.
	 */
	private static final int LARGEUR = 480;

	private NetworkTimelineShot() {
	}

	/**
	 * @param image the screenshot of the action
	 * @return a {@code data:image/jpeg;base64,...} URI; the picture untouched
	 *         when it cannot be reduced; {@code null} when there is no picture
	 *         or it is a video
	 */
	static String miniature(Image image) {
		// A video, an empty source, or a missing source gives no miniature, and no decoding is
		// attempted.
		if (image == null || image.getSrc() == null || image.getSrc().isEmpty() || "video".equals(image.getType())) {
			return null;
		}
		try {
			byte[] source = Base64.getDecoder().decode(image.getSrc());
			BufferedImage lue = ImageIO.read(new ByteArrayInputStream(source));
			// ImageIO.read returns null when no reader handles the bytes.
			if (lue == null || lue.getWidth() < 1 || lue.getHeight() < 1) {
				// No reader for this format: shown as is.
				return telleQuelle(image);
			}
			// Never enlarged.
			double facteur = Math.min(1d, LARGEUR / (double) lue.getWidth());
			int largeur = Math.max(1, (int) Math.round(lue.getWidth() * facteur));
			int hauteur = Math.max(1, (int) Math.round(lue.getHeight() * facteur));

			// JPEG: no transparency to keep.
			BufferedImage reduite = new BufferedImage(largeur, hauteur, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = reduite.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.drawImage(lue, 0, 0, largeur, hauteur, null);
			g.dispose();

			ByteArrayOutputStream sortie = new ByteArrayOutputStream();
			// write returns false when no JPEG writer is available for this image type.
			if (!ImageIO.write(reduite, "jpg", sortie)) {
				return telleQuelle(image);
			}
			return "data:image/jpeg;base64,"
					+ Base64.getEncoder().encodeToString(sortie.toByteArray());
		} catch (Exception e) {
			// Anything the readers refuse is shown as is.
			return telleQuelle(image);
		}
	}

	/** The picture untouched, as a data URI. */
	static String telleQuelle(Image image) {
		// Without a type, the picture is labelled png.
		String type = image.getType() != null && !image.getType().isEmpty() ? image.getType() : "png";
		return "data:image/" + type + ";base64," + image.getSrc();
	}
}
