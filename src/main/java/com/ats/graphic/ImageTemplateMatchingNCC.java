package com.ats.graphic;

import com.ats.AtsSingleton;
import com.ats.data.Rectangle;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * NCC (Normalized Cross-Correlation) full search — O(main_img × template).
 *
 * Canaux RGB analyses separement ; la correlation moyenne des canaux non plats
 * doit atteindre {@code minCorrelation} (defaut 0.92) pour valider une occurrence.
 *
 * Optimisations :
 *  - stats template (moyenne, ecart-type) precalculees en constructeur
 *  - test rapide par quick-check moyenne sur pixels espaces de 4
 *  - pixels RGB de limage principale pre-extraits avant le scan
 *
 * Retourne un {@link ArrayList} de {@link Rectangle}.
 */
public class ImageTemplateMatchingNCC implements ImageTemplateMatcher {

	// Seuil de correlation par defaut (0.0 - 1.0)
	private static final double DEFAULT_MIN_CORRELATION = 0.92;
	// Pas d echantillonnage pour le quick-check moyenne
	private static final int STRIDE = 4;

	private int width, height;
	/**
	 * Indexed [x][y], the same layout as the main-image arrays built in findOccurrences.
	 */
	private int[][] pixelRed, pixelGreen, pixelBlue;

	// Stats pre-calculees pour le template - utilisees dans la formule NCC.
	private double meanRed, meanGreen, meanBlue;
	private double stdRed, stdGreen, stdBlue;

	// Seuil de correlation - modifiable via setMinCorrelation().
	private double minCorrelation = DEFAULT_MIN_CORRELATION;

	// On decode les octets et on delegue a l'autre constructeur.
	public ImageTemplateMatchingNCC(byte[] image) {
		this(getBufferedImage(image));
	}
	
	// Constructeur principal - extrait les canaux RGB du template et precalcule ses statistiques.
	public ImageTemplateMatchingNCC(BufferedImage image) {
		// A null image leaves the pixel arrays null, and findOccurrences then always returns an
		// empty list.
		if (image != null) {
			this.width  = image.getWidth();
			this.height = image.getHeight();

			pixelRed   = new int[width][height];
			pixelGreen = new int[width][height];
			pixelBlue  = new int[width][height];

			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					int xy = image.getRGB(x, y);
					pixelRed   [x][y] = (xy >> 16) & 0xFF;
					pixelGreen [x][y] = (xy >> 8)  & 0xFF;
					pixelBlue  [x][y] =  xy        & 0xFF;
				}
			}

			precomputeTemplateStats();
		}
	}

	/**
	 * Precalcule les statistiques (moyenne, ecart-type) du template par canal.
	 * Appelee une seule fois en constructeur ; evite de les recalculer pour
	 * chaque position du scan.
	 */
	private void precomputeTemplateStats() {
		int n  = width * height;
		// Sums are long so large templates cannot overflow: 255 times more than about 8.4 million
		// pixels exceeds the int range.
		long sr = 0, sg = 0, sb = 0;

		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++) {
				sr += pixelRed[x][y];
				sg += pixelGreen[x][y];
				sb += pixelBlue[x][y];
			}

		meanRed   = (double) sr / n;
		meanGreen = (double) sg / n;
		meanBlue  = (double) sb / n;

		double sdr = 0, sdg = 0, sdb = 0;
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++) {
				double dr = pixelRed[x][y]  - meanRed;
				double dg = pixelGreen[x][y] - meanGreen;
				double db = pixelBlue[x][y] - meanBlue;
				sdr += dr * dr;
				sdg += dg * dg;
				sdb += db * db;
			}

		// These are root sums of squared deviations, not divided by n. The local values use the
		// same form, so the n factors cancel and each channel ratio is a correlation between -1
		// and 1.
		stdRed   = Math.sqrt(sdr);
		stdGreen = Math.sqrt(sdg);
		stdBlue  = Math.sqrt(sdb);
	}

	/**
	 * Definit le seuil minimal de correlation NCC moyenne (0.0 a 1.0).
	 * Le matching est valide si la moyenne des correlations par canal
	 * atteint ou depasse ce seuil.
	 *
	 * @param threshold valeur entre 0.0 et 1.0 (defaut : 0.92)
	 */
	public void setMinCorrelation(double threshold) {
		this.minCorrelation = Math.max(0.0, Math.min(1.0, threshold));
	}

	@Override
	public void setError(int errorValue) {
		// errorValue => minCorrelation : 0 => 1.00, 16 => 0.92, 100 et plus => 0.50
		this.minCorrelation = Math.max(0.5, 1.0 - errorValue / 200.0);
	}

	@Override
	public void setPercentError(double percentErrorValue) {
		// percentErrorValue => minCorrelation : 0 => 1.00, 33 et plus => 0.50
		this.minCorrelation = Math.max(0.5, 1.0 - percentErrorValue / 66.0);
	}
	
	/**
	 * Version pour param en byte[]
	 * @param image
	 * @return ArrayList<Rectangle>
	 */
	@Override
	public ArrayList<Rectangle> findOccurrences(byte[] image) {
		BufferedImage bufferedImage = getBufferedImage(image);
		if (bufferedImage != null) {
			return findOccurrences(bufferedImage);
		}
		return new ArrayList<>();
	}
	
	@Override
	public ArrayList<Rectangle> findOccurrences(BufferedImage image) {
		ArrayList<Rectangle> rectangles = new ArrayList<>();
		if (pixelRed != null && image != null) {
			int w = image.getWidth();
			int h = image.getHeight();

			// Pre-extraction des pixels RGB de limage principale - on parcourt tout le template pour chaque position candidate
			int[][] pr = new int[w][h];
			int[][] pg = new int[w][h];
			int[][] pb = new int[w][h];
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < h; y++) {
					int xy = image.getRGB(x, y);
					pr[x][y] = (xy >> 16) & 0xFF;
					pg[x][y] = (xy >> 8)  & 0xFF;
					pb[x][y] =  xy        & 0xFF;
				}
			}

			// Tableau de "brulage" - marque les zones deja trouvees
			boolean[][] burned = new boolean[w][h];
			// Caps the number of returned matches; a cap of 0 or less returns none.
			int maxOccurrences = AtsSingleton.getInstance().getMaxTryImageRecognition();
			// Negative when the template is larger than the image, so the scan visits no positions
			// and nothing is found.
			int yMax = h - height;
			int xMax = w - width;

			// Each call rescans from the origin. Burned cells only block new top-left corners, so
			// a later match may still overlap an earlier one if its corner lies outside.
			Rectangle r = findBestMatch(pr, pg, pb, burned, xMax, yMax);
			while (r != null && rectangles.size() < maxOccurrences) {
				rectangles.add(r);
				r = findBestMatch(pr, pg, pb, burned, xMax, yMax);
			}
		}

		return rectangles;
	}

	/**
	 * Scan exhaustif de limage principale.
	 * Retourne la premiere position dont la correlation NCC moyenne des canaux
	 * atteint {@code minCorrelation}, et brule la zone trouvee pour les appels suivants.
	 */
	private Rectangle findBestMatch(int[][] pr, int[][] pg, int[][] pb,
	                                 boolean[][] burned, int xMax, int yMax) {
		// Columns are scanned before rows, so results come leftmost first, and the first position
		// passing the threshold wins rather than the highest score. Burning stays in bounds
		// because x + width - 1 never exceeds w - 1.
		for (int x = 0; x <= xMax; x++) {
			for (int y = 0; y <= yMax; y++) {
				if (!burned[x][y] && matchesAtOffset(pr, pg, pb, x, y)) {
					// Brulage de la zone trouvee pour eviter les doublons
					for (int dx = x; dx < x + width; dx++)
						for (int dy = y; dy < y + height; dy++)
							burned[dx][dy] = true;

					return new Rectangle(x, y, width, height);
				}
			}
		}
		return null;
	}

	/**
	 * Verifie si le template correspond a la position (offX, offY) sur limage principale
	 * en utilisant la correlation croisee normalisee (NCC) canal par canal.
	 *
	 * Formule NCC = sum( (T - Tmean) * (I - Imean) ) / ( stdT * stdI )
	 * ou stdT et stdI sont les racines des sommes des carres des ecarts.
	 *
	 * Optimisation : quick-check sur pixels espaces de {@link #STRIDE} avant le
	 * passage complet, pour rejeter vite les positions trop differentes.
	 *
	 * La moyenne des correlations des canaux non plats doit etre >= {@link #minCorrelation}.
	 * Si tous les canaux sont plats, on compare seulement les moyennes.
	 */
	private boolean matchesAtOffset(int[][] pr, int[][] pg, int[][] pb,
	                                  int offX, int offY) {
		int n = width * height;

		// --- Quick-check : echantillonnage sparse pour rejeter vite ---
		long quickSum = 0;
		int  cnt = 0;
		// Samples only red, every 4th pixel on both axes: a 10x10 template uses x and y of 0, 4
		// and 8, so cnt is 9. Unlike NCC, this test is not brightness-invariant, so a match
		// brightened by more than 80 in red is rejected.
		for (int x = 0; x < width; x += STRIDE)
			for (int y = 0; y < height; y += STRIDE) {
				quickSum += pr[offX + x][offY + y];
				cnt++;
			}
		double quickMean = (double) quickSum / cnt;
		// si les moyennes du canal rouge diffèrent de plus de 80 sur l échantillon, on arrête tout de suite
		long quickTSum = 0;
		for (int x = 0; x < width; x += STRIDE)
			for (int y = 0; y < height; y += STRIDE)
				quickTSum += pixelRed[x][y];
		// The same sample grid is used as above, so dividing by the same cnt gives a comparable
		// mean.
		double quickTMean = (double) quickTSum / cnt;
		if (Math.abs(quickMean - quickTMean) > 80) return false;

		// Moyennes locales de limage principale sous le template
		long srR = 0, srG = 0, srB = 0;
		// A separate pass for the local means is needed because the deviations below are taken
		// from them.
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++) {
				srR += pr[offX + x][offY + y];
				srG += pg[offX + x][offY + y];
				srB += pb[offX + x][offY + y];
			}
		double mainMeanR = (double) srR / n;
		double mainMeanG = (double) srG / n;
		double mainMeanB = (double) srB / n;

		// Correlation croisee + energie locale de limage principale en une seule passe
		double corR = 0, corG = 0, corB = 0;
		double sLocR = 0, sLocG = 0, sLocB = 0;
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++) {
				double lr = pr[offX + x][offY + y] - mainMeanR;
				double lg = pg[offX + x][offY + y] - mainMeanG;
				double lb = pb[offX + x][offY + y] - mainMeanB;

				corR   += (pixelRed[x][y]   - meanRed)   * lr;
				corG   += (pixelGreen[x][y]  - meanGreen) * lg;
				corB   += (pixelBlue[x][y]  - meanBlue)  * lb;

				sLocR  += lr * lr;
				sLocG  += lg * lg;
				sLocB  += lb * lb;
			}

		double stdLocR = Math.sqrt(sLocR);
		double stdLocG = Math.sqrt(sLocG);
		double stdLocB = Math.sqrt(sLocB);

		// Moyenne des correlations NCC disponibles (ignorer les canaux plats du template)
		double sum = 0;
		int validChannels = 0;
		// A channel that is flat in the template has zero deviation and would divide by zero, so it
		// is left out of the average. A channel flat only under the template scores zero correlation.
		if (stdRed > 0) { if (stdLocR > 0) sum += corR / (stdRed * stdLocR); validChannels++; }
		if (stdGreen > 0) { if (stdLocG > 0) sum += corG / (stdGreen * stdLocG); validChannels++; }
		if (stdBlue > 0) { if (stdLocB > 0) sum += corB / (stdBlue * stdLocB); validChannels++; }

		// With every channel flat, correlation is undefined, so each channel mean must be within 5
		// of the template's.
		if (validChannels == 0)
			return Math.abs(mainMeanR - meanRed) < 5
			    && Math.abs(mainMeanG - meanGreen) < 5
			    && Math.abs(mainMeanB - meanBlue) < 5;

		return (sum / validChannels) >= minCorrelation;
	}
	
	/**
	 * Conversion d'un tableau d'octets vers BufferedImage.
	 */
	private static BufferedImage getBufferedImage(byte[] image) {
		// Returns null on a read error or when ImageIO has no reader for the bytes.
		InputStream in = new ByteArrayInputStream(image);
		try {
			BufferedImage result = ImageIO.read(in);
			in.close();
			return result;
		} catch (IOException e) {
			return null;
		}
	}
	

}
