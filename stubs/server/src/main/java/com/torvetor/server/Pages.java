/*
 * Part of the stand-in for the app's backend: turns a stored file into the page images its
 * viewer streams (PNG), and draws the user pictures the server hands out.
 */
package com.torvetor.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

final class Pages {

    /** One page as PNG bytes with its size. */
    static final class Page {
        final byte[] png;
        final int width;
        final int height;

        Page(BufferedImage image) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            png = out.toByteArray();
            width = image.getWidth();
            height = image.getHeight();
        }
    }

    private static final int TEXT_WIDTH = 800;
    private static final int MARGIN = 40;

    private Pages() {
    }

    /**
     * A text note is one drawn page, a PDF one page per PDF page, an image its one page; anything
     * else (or a PDF without pages) one page showing its name.
     */
    static List<Page> render(String text, String name, byte[] content) throws IOException {
        List<Page> pages = new ArrayList<>();
        if (content == null) {
            pages.add(new Page(drawText(text.replaceAll("<[^>]*>", " "))));
        } else if (isPdf(content)) {
            try (PDDocument document = Loader.loadPDF(content)) {
                PDFRenderer renderer = new PDFRenderer(document);
                for (int i = 0; i < document.getNumberOfPages(); i++) {
                    pages.add(new Page(renderer.renderImageWithDPI(i, 110)));
                }
            }
        } else {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
            if (image != null) {
                pages.add(new Page(image));
            }
        }
        if (pages.isEmpty()) {
            pages.add(new Page(drawText(name)));
        }
        return pages;
    }

    static boolean isPdf(byte[] b) {
        return b.length > 4 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F';
    }

    static boolean isPng(byte[] b) {
        return b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    static boolean isJpeg(byte[] b) {
        return b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
    }

    static boolean isGif(byte[] b) {
        return b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F';
    }

    /** White page 800 pixels wide with the text wrapped at word boundaries. */
    static BufferedImage drawText(String text) {
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 28);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.trim().split("\\s+")) {
                String next = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && metrics.stringWidth(next) > TEXT_WIDTH - 2 * MARGIN) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(next);
                }
            }
            lines.add(line.toString());
        }
        int lineHeight = metrics.getHeight();
        int height = Math.max(400, lines.size() * lineHeight + 2 * MARGIN);
        BufferedImage image = new BufferedImage(TEXT_WIDTH, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, TEXT_WIDTH, height);
        g.setColor(Color.BLACK);
        g.setFont(font);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(lines.get(i), MARGIN, MARGIN + metrics.getAscent() + i * lineHeight);
        }
        g.dispose();
        return image;
    }

    /** A 128 pixel square picture with the first letter of the name. */
    static byte[] picture(String name) {
        String letter = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0x3f, 0x7f, 0xbf));
        g.fillRect(0, 0, 128, 128);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
        FontMetrics metrics = g.getFontMetrics();
        g.drawString(letter, (128 - metrics.stringWidth(letter)) / 2,
                (128 - metrics.getHeight()) / 2 + metrics.getAscent());
        g.dispose();
        return new Page(image).png;
    }
}
