package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Stand-in for the store's content delivery: makes the binary files that StoreServer serves
 * (page PDFs, overlays, thumbnails, covers, banners, panels, article images) under stubs/data/files.
 * Its output is committed; run it again only to change the art:
 * {@code mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.AssetMaker}
 * <p>
 * Every issue page is one solid colour, so a test can tell from a pixel which page it sees:
 * the PDF is filled with PAGE_COLOURS, the overlay with the same colour mixed half with white,
 * and the thumbnail with the page colour again.
 */
public final class AssetMaker {
    /** Issue id, then one colour per page (pages 1, 2, 3...). */
    public static final Object[][] PAGE_COLOURS = {
            {"2001", 0xC62828, 0x2E7D32, 0x1565C0, 0xF9A825},
            {"2002", 0x6A1B9A, 0x00838F, 0xEF6C00},
            {"2003", 0x00695C, 0x5D4037, 0x7B1FA2},
            {"2005", 0x4E342E, 0xAD1457, 0x37474F},
    };
    /** Page size in PDF points, as issues.json gives it (page_width, page_height). */
    public static final int PAGE_W = 300, PAGE_H = 400;

    private static final String[][] COVERS = {
            {"2001", "C62828"}, {"2002", "6A1B9A"}, {"2003", "00695C"}, {"2004", "283593"},
            {"2005", "4E342E"}, {"2006", "558B2F"}, {"2007", "D84315"},
    };

    public static void main(String[] args) throws IOException {
        File files = new File(args.length > 0 ? args[0] : "stubs/data/files");
        for (Object[] issue : PAGE_COLOURS) {
            File dir = new File(files, "issues/" + issue[0]);
            dir.mkdirs();
            for (int p = 1; p < issue.length; p++) {
                int rgb = (Integer) issue[p];
                pdf(new File(dir, "pdf_" + p + ".pdf"), rgb);
                png(new File(dir, "overlay_" + p + ".png"), 60, 80, mixWhite(rgb), -1);
                png(new File(dir, "thumbnail_" + p + ".png"), 15, 20, rgb, -1);
            }
        }
        for (String[] cover : COVERS) {
            int rgb = Integer.parseInt(cover[1], 16);
            png(new File(files, "covers/" + cover[0] + ".png"), 60, 80, rgb, 0xFFFFFF);
            png(new File(files, "covers/" + cover[0] + "_small.png"), 30, 40, rgb, 0xFFFFFF);
        }
        png(new File(files, "banners/phone.png"), 90, 30, 0x1565C0, 0xFFFFFF);
        png(new File(files, "banners/landscape.png"), 160, 30, 0x0D47A1, 0xFFFFFF);
        png(new File(files, "banners/portrait.png"), 120, 30, 0x1976D2, 0xFFFFFF);
        png(new File(files, "panels/garage.png"), 80, 40, 0x2E7D32, 0xFFFFFF);
        png(new File(files, "panels/touring.png"), 80, 20, 0xEF6C00, 0xFFFFFF);
        png(new File(files, "articles/engine.png"), 40, 30, 0x455A64, 0xFFFFFF);
        png(new File(files, "articles/engine_small.png"), 20, 15, 0x455A64, 0xFFFFFF);
    }

    private static int mixWhite(int rgb) {
        int r = ((rgb >> 16 & 0xFF) + 0xFF) / 2, g = ((rgb >> 8 & 0xFF) + 0xFF) / 2, b = ((rgb & 0xFF) + 0xFF) / 2;
        return r << 16 | g << 8 | b;
    }

    /** One page, PAGE_W x PAGE_H points, filled with one colour. */
    private static void pdf(File file, int rgb) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(PAGE_W, PAGE_H));
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.setNonStrokingColor(new Color(rgb));
                cs.addRect(0, 0, PAGE_W, PAGE_H);
                cs.fill();
            }
            doc.save(file);
        }
    }

    /** A solid rectangle; with a shape colour, one bar across its upper part (a cover's title). */
    private static void png(File file, int w, int h, int rgb, int shape) throws IOException {
        file.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        if (shape >= 0) {
            g.setColor(new Color(shape));
            g.fillRect(w / 8, h / 8, w * 3 / 4, Math.max(2, h / 8));
        }
        g.dispose();
        ImageIO.write(img, "png", file);
    }
}
