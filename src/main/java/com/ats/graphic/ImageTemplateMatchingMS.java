package com.ats.graphic;

import com.ats.data.Rectangle;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Tries the template at scales 0.9, 1.0 and 1.1 in that order, with a fresh NCC matcher each time,
 * and returns the hits of the first scale that finds any.
 */
public class ImageTemplateMatchingMS implements ImageTemplateMatcher {

	private static final double SCALE_MIN  = 0.90;
	private static final double SCALE_MAX  = 1.10;
	/**
	 * The loop bound adds 0.001 because summing 0.1 steps in double can land just above 1.10 and
	 * would drop the last scale.
	 */
	private static final double SCALE_STEP = 0.10;

	private final BufferedImage templateImage;
	private double minCorrelation    = 0.92;
	/**
	 * -1 marks "not set", in which case each per-scale matcher keeps its own default threshold.
	 */
	private int    errorValue        = -1;
	private double percentErrorValue = -1.0;

	
	
	public ImageTemplateMatchingMS(BufferedImage templateImage) {
		this.templateImage = templateImage;
	}

	public ImageTemplateMatchingMS(byte[] image) {
		this(getBufferedImage(image));
	}
	
	@Override
	public void setError(int errorValue) {
		this.errorValue        = errorValue;
		// Clearing the other setting means the last setter called is the only one forwarded to the
		// per-scale matchers.
		this.percentErrorValue = -1.0;
		this.minCorrelation    = Math.max(0.5, 1.0 - errorValue / 200.0);
	}

	@Override
	public void setPercentError(double percentErrorValue) {
		this.percentErrorValue = percentErrorValue;
		this.errorValue        = -1;
		this.minCorrelation    = Math.max(0.5, 1.0 - percentErrorValue / 66.0);
	}

	@Override
	public ArrayList<Rectangle> findOccurrences(byte[] image) {

		BufferedImage bufferedImage = getBufferedImage(image);
		if (bufferedImage != null) {
			return findOccurrences(bufferedImage);
		}

		return new ArrayList<>();
	}
	
	@Override
	public ArrayList<Rectangle> findOccurrences(final BufferedImage mainImage) {

		if (this.templateImage == null || mainImage == null) {
			return new ArrayList<>();
		}

		final int mainW = mainImage.getWidth();
		final int mainH = mainImage.getHeight();

		ArrayList<Rectangle> bestResult = new ArrayList<>();
		double bestScale = 1.0;

		// on parcourt les scales de 0.9 à 1.1 pas 0.1
		for (double scale = SCALE_MIN; scale <= SCALE_MAX + 0.001; scale += SCALE_STEP) {

			// dimensions du template at scale
			int scaledW = (int) Math.round(this.templateImage.getWidth()  * scale);
			int scaledH = (int) Math.round(this.templateImage.getHeight() * scale);

			// A 2x2 template at 0.9 gives round(1.8) = 2 and is kept, while a side of 1 pixel
			// always rounds to 1 and is skipped.
			if (scaledW < 2 || scaledH < 2) continue; // template trop petit
			if (scaledW > mainW || scaledH > mainH) continue; // template plus grand que l'image principale

			// on creer le template scaled
			BufferedImage scaled = scaleImage(this.templateImage, scaledW, scaledH);

			// on creer le matcher NCC for cette scale
			ImageTemplateMatchingNCC matcher = new ImageTemplateMatchingNCC(scaled);
			// The matcher precomputes statistics from the scaled template in its constructor, so
			// one must be built per scale.
			if      (percentErrorValue >= 0) matcher.setPercentError(percentErrorValue);
			else if (errorValue >= 0)        matcher.setError(errorValue);

			ArrayList<Rectangle> occurrences = matcher.findOccurrences(mainImage);

			//  si une ou plusieurs occurrences trouvees, on arrete la recherche
			if (!occurrences.isEmpty()) {
				// Breaking on the first non-empty result means scale 0.9 wins over 1.0 even when
				// both would match.
				bestResult = occurrences;
				bestScale  = scale;
				break;
			}
		}

		//  si result trouve et que ce n'est pas a scale 1.0, on reprend les dimensions d'origine du template
		if (bestScale != 1.0 && !bestResult.isEmpty()) {
			int origW = this.templateImage.getWidth();
			int origH = this.templateImage.getHeight();
			ArrayList<Rectangle> fixed = new ArrayList<>();
			for (Rectangle r : bestResult) {
				// x and y come from the scaled match, but the size is the unscaled template's: a
				// 100x50 template found at 0.9 (90x45) is returned as 100x50 at the same corner.
				fixed.add(new Rectangle(r.getX(), r.getY(), origW, origH));
			}
			return fixed;
		}

		return bestResult;
	}

	// creation d une copy redimensionnee de l image at target param
	private static BufferedImage scaleImage(BufferedImage src, int targetW, int targetH) {
		BufferedImage result = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		// interpolation pour la qualite au downscale/upscale
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
		                   RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, targetW, targetH, null);
		g.dispose();
		return result;
	}

	// Conversion of a byte array to a BufferedImage.
	private static BufferedImage getBufferedImage(byte[] image) {
		InputStream in = new ByteArrayInputStream(image);
		try {
			BufferedImage result = ImageIO.read(in);
			in.close();
			return result;
		} catch (IOException e) {
			// Also null when ImageIO has no reader for the bytes; callers turn null into an empty
			// result.
			return null;
		}
	}

}
