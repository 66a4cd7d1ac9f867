package gabarito;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;

/**
 * Draws the QR code that goes into each answer-sheet page.
 */
public class QRCodeUtil {

    /** Width and height of the image, in pixels. */
    private static final int TAMANHO = 300;

    /**
     * Encodes text as a square QR code image of TAMANHO pixels.
     */
    public static BufferedImage generateQRCodeImage(String text) throws WriterException {
        BitMatrix matriz = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, TAMANHO, TAMANHO);
        return MatrixToImageWriter.toBufferedImage(matriz);
    }
}
