// Stand-in for the car-parts shop server, used only for running and testing the app; not the real server.
// Ficheros: writes the files it serves: small solid-colour PNG pictures and PDF documents (PDFBox).
package tienda;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

final class Ficheros {

    static {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    private Ficheros() {
    }

    /** A 48x48 PNG of one colour computed from the name. */
    static void png(Path destino, String nombre) throws IOException {
        Files.createDirectories(destino.getParent());
        int color = 0x303030 | (nombre.hashCode() & 0xCFCFCF);
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 48; y++) img.setRGB(x, y, color);
        if (!ImageIO.write(img, "png", destino.toFile())) throw new IOException("no PNG writer");
    }

    /** A PDF with a title and one line of text per entry, on as many A4 pages as needed. */
    static void pdf(Path destino, String titulo, List<String> lineas) throws IOException {
        Files.createDirectories(destino.getParent());
        try (PDDocument doc = new PDDocument()) {
            int i = 0;
            do {
                PDPage pagina = new PDPage(PDRectangle.A4);
                doc.addPage(pagina);
                try (PDPageContentStream cs = new PDPageContentStream(doc, pagina)) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA_BOLD, 16);
                    cs.newLineAtOffset(50, 790);
                    cs.showText(texto(titulo));
                    cs.setFont(PDType1Font.HELVETICA, 10);
                    cs.newLineAtOffset(0, -10);
                    for (int n = 0; n < 45 && i < lineas.size(); n++, i++) {
                        cs.newLineAtOffset(0, -16);
                        cs.showText(texto(lineas.get(i)));
                    }
                    cs.endText();
                }
            } while (i < lineas.size());
            doc.save(destino.toFile());
        }
    }

    /** Keeps only what the standard Helvetica font can write. */
    private static String texto(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : (s == null ? "" : s).toCharArray()) {
            try {
                PDType1Font.HELVETICA.encode(String.valueOf(c));
                sb.append(c);
            } catch (IllegalArgumentException | IOException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }
}
