/*
 * Turns a key value into a Code 39 barcode image for report parameters. It falls back to a shared
 * 1x1 white image when there is nothing to encode or encoding fails. The main method renders a
 * sample key into an RGB buffer and writes it as a JPEG for manual checking.
 */
package com.torvaren.customs.report;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sourceforge.barbecue.BarcodeImageHandler;
import net.sourceforge.barbecue.linear.code39.Code39Barcode;

import org.apache.log4j.Logger;

public class BarImage {
	private static final Logger log = Logger.getLogger(BarImage.class);

	/**
	 * Built once at class load and shared by every caller, so code39 never returns null.
	 */
	public static final Image empty = createEmptyImage();

	public static Image code39(Object key) {
		if (key == null || "".equals(key))
			return empty;

		try {

			// A key with characters Code 39 cannot carry, or any other library error, is logged
			// and yields the empty image instead of an exception.
			Code39Barcode c = new Code39Barcode(key.toString(), false);
			// Only the bars are drawn, with no human-readable text under them.
			c.setDrawingText(false);
			return BarcodeImageHandler.getImage(c);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return empty;
	}

	private static final Image createEmptyImage() {
		BufferedImage image = new BufferedImage(1, 1,
				BufferedImage.TYPE_BYTE_GRAY);
		Graphics g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 1, 1);
		g.dispose();
		return image;
	}

	public static void main(String[] args) {
		Image img = code39("07270/05000709");
		BufferedImage bi = new BufferedImage(img.getWidth(null), img
				.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics g = bi.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();

		FileOutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream("c:/test1.jpg");

			ImageWriter encoder = ImageIO.getImageWritersByFormatName("jpeg").next();
			ImageOutputStream ios = ImageIO.createImageOutputStream(fileOut);
			encoder.setOutput(ios);
			ImageWriteParam param = encoder.getDefaultWriteParam();
			// Explicit mode is required before setCompressionQuality takes effect; 1f asks for the
			// highest quality.
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(1f);
			encoder.write(null, new IIOImage(bi, null, null), param);
			ios.close();
			encoder.dispose();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
