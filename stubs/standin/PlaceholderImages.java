// Stands in for the game's web server: the pictures it serves (coaches, thumbs, covers, avatars,
// startup pages) are plain placeholders, one solid colour each, made here rather than stored.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class PlaceholderImages {

	private PlaceholderImages() {
	}

	static byte[] png(int width, int height, int rgb) {
		return encode(solid(width, height, rgb), "png");
	}

	static byte[] jpg(int width, int height, int rgb) {
		return encode(solid(width, height, rgb), "jpg");
	}

	/** A colour that stays the same for the same key (a song ident, an avatar number). */
	static int colourFor(String key, int shade) {
		float hue = (key.hashCode() & 0xFFFF) / 65536f;
		float brightness = Math.max(0.35f, 0.9f - 0.15f * shade);
		return java.awt.Color.HSBtoRGB(hue, 0.6f, brightness) & 0xFFFFFF;
	}

	private static BufferedImage solid(int width, int height, int rgb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] row = new int[width];
		java.util.Arrays.fill(row, rgb);
		for (int y = 0; y < height; y++) {
			image.setRGB(0, y, width, 1, row, 0, width);
		}
		return image;
	}

	private static byte[] encode(BufferedImage image, String format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (!ImageIO.write(image, format, out)) {
				throw new IllegalStateException("No image writer for " + format);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
