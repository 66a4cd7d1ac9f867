/*
 * Integration test that seeds school 97 in the database, runs Gabarito.main with command-line
 * arguments, and checks both what it prints and the report it shows. Each test deletes then
 * inserts the fixture rows, and the same deletes run afterwards. Inside a test, roda has to run
 * before relatorioAberto, because the viewer window is opened by main. The pages are read from
 * that window through reflection, and their text elements, filled bubbles and decoded QR code are
 * compared with the expected values.
 */
package gabarito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.renderers.DataRenderable;
import net.sf.jasperreports.swing.JRViewer;
import net.sf.jasperreports.swing.JRViewerController;
import net.sf.jasperreports.view.JasperViewer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs Gabarito.main against the database of conexao.properties and reads the pages from the
 * viewer window it opens. Two students of one class, school 97, year 2099.
 */
public class GabaritoTest {

    /**
     * Two students of school 97, year 2099, grade 41, both with etapa B and prova 3 but gabarito 2
     * and 5, plus a seletor row for user teste that names only Bruno.
     */
    private static final String[] FIXTURE = {
        "INSERT INTO escolas VALUES (97, 'Escola Teste')",
        "INSERT INTO series VALUES (41, '4º ANO', 'Fundamental')",
        "INSERT INTO alunos VALUES (4321, 'Ana'), (98765, 'Bruno')",
        "INSERT INTO matrics VALUES (4321, 97, 2099, 1), (98765, 97, 2099, 2)",
        "INSERT INTO abcdealn VALUES (4321, 97, 2099, 41, 'T', 7, 'B', 3, 2), (98765, 97, 2099, 41, 'T', 7, 'B', 3, 5)",
        "INSERT INTO abcdeprv VALUES (9701, 97, 2099, 41, 'T', 7, 'B', 3)",
        "INSERT INTO abcdedis VALUES (9701, 1, 10, 'Português', 0), (9701, 11, 20, 'Artes', 1), (9701, 21, 30, 'Matemática', 0)",
        "INSERT INTO seletor VALUES ('teste', 'sel1', 98765)"
    };

    /**
     * These deletes also run before the inserts, so rows left behind by a run that stopped before
     * limpa are not inserted a second time.
     */
    private static final String[] LIMPEZA = {
        "DELETE FROM escolas WHERE codigo_escola = 97",
        "DELETE FROM series WHERE grau_serie = 41",
        "DELETE FROM alunos WHERE matricula IN (4321, 98765)",
        "DELETE FROM matrics WHERE codigo_escola = 97",
        "DELETE FROM abcdealn WHERE codigo_escola = 97",
        "DELETE FROM abcdeprv WHERE definicao = 9701",
        "DELETE FROM abcdedis WHERE definicao = 9701",
        "DELETE FROM seletor WHERE usuario = 'teste'"
    };

    /**
     * Expected printed lines: the matricula padded to eight digits, 4321 giving 00004321, then the
     * name and the fields joined by hyphens, where 30 matches the 30 questions of the fixture.
     */
    private static final String ANA = "00004321 - Ana-B-3-2-30-97-2099-41-T-7";
    private static final String BRUNO = "00098765 - Bruno-B-3-5-30-97-2099-41-T-7";

    @BeforeEach
    void insere() throws Exception {
        executa(LIMPEZA);
        executa(FIXTURE);
    }

    @AfterEach
    void limpa() throws Exception {
        executa(LIMPEZA);
    }

    @Test
    void imprimeUmaPaginaPorAluno() throws Exception {
        // The arguments take in the fixture values; with "#" both students print, and "Boa prova!"
        // is expected back as a page text.
        List<String> saida = roda("97-97", "2099", "41-41", "1-9", "M,T", "B", "3", "1-99", "teste", "#", "Boa prova!");
        assertEquals(List.of(ANA, BRUNO), saida);

        JasperPrint print = relatorioAberto();
        assertEquals(2, print.getPages().size());
        JRPrintPage pagina = print.getPages().get(0);
        List<String> textos = textos(pagina);
        assertTrue(textos.containsAll(List.of("Escola Teste", "00004321 - Ana",
                "Esc: 97  4º ANO / Fundamental  Turma: 07  Tarde",
                "Sequencial: 01   Etapa: B   Prova: 03   Gabarito: 2   Questões: 30",
                "Boa prova!", "Questões: 30")), textos.toString());
        // The discipline row whose last column is 1, Artes 11-20, is expected to be left out of
        // this listing.
        assertTrue(textos.stream().anyMatch(t -> t.startsWith("01-10  Português\n21-30  Matemática\n\n")), textos.toString());
        // matricula 00004321, etapa B as 6, prova 03, gabarito 2
        assertEquals(List.of("0", "0", "0", "0", "4", "3", "2", "1", "6", "0", "3", "2"), bolhasMarcadas(textos));
        // The QR code must decode to the padded Base64 of the same line that main printed for that
        // student.
        assertEquals(base64(ANA), qrcode(pagina));
        assertEquals(base64(BRUNO), qrcode(print.getPages().get(1)));
    }

    @Test
    void seletorLimitaAlunosSemRodape() throws Exception {
        // With sel1, only matricula 98765 from the seletor row for user teste is printed, even
        // though turno T matches both students.
        List<String> saida = roda("97-97", "2099", "41-41", "1-9", "T", "B", "3", "1-99", "teste", "sel1");
        assertEquals(List.of(BRUNO), saida);

        JasperPrint print = relatorioAberto();
        assertEquals(1, print.getPages().size());
        // With no final argument, the page still carries a text element holding a single space.
        assertTrue(textos(print.getPages().get(0)).contains(" "));
    }

    /**
     * All statements share one connection and run in order; the first failure stops the rest and
     * propagates out of the test.
     */
    private static void executa(String[] sqls) throws Exception {
        try (Connection con = ConexaoMySQLProperties.getConnection(); Statement st = con.createStatement()) {
            for (String sql : sqls) {
                st.executeUpdate(sql);
            }
        }
    }

    /** Calls main and returns the lines it printed. */
    private static List<String> roda(String... args) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, so every printed line reaches the buffer before it is read.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            Gabarito.main(args);
        } finally {
            // System.out is restored in the finally block even when main throws, so output from
            // later tests is not captured.
            System.setOut(original);
        }
        return buffer.toString(StandardCharsets.UTF_8).lines().toList();
    }

    /** The report shown by the viewer window that main opened; the window is disposed. */
    private static JasperPrint relatorioAberto() throws Exception {
        // These private fields of the JasperReports viewer classes are the only path from the
        // window to its JasperPrint.
        Field campoViewer = JasperViewer.class.getDeclaredField("viewer");
        Field campoContexto = JRViewer.class.getDeclaredField("viewerContext");
        campoViewer.setAccessible(true);
        campoContexto.setAccessible(true);
        JasperPrint print = null;
        for (Window janela : Window.getWindows()) {
            // Disposed windows are no longer displayable, so a viewer left by an earlier test is
            // skipped; if several match, the last one wins, and if none matches, null is returned.
            if (janela instanceof JasperViewer && janela.isDisplayable()) {
                assertEquals("Gestor ABCDE", ((JasperViewer) janela).getTitle());
                print = ((JRViewerController) campoContexto.get(campoViewer.get(janela))).getJasperPrint();
                janela.dispose();
            }
        }
        return print;
    }

    private static List<String> textos(JRPrintPage pagina) {
        List<String> textos = new ArrayList<>();
        for (JRPrintElement e : pagina.getElements()) {
            if (e instanceof JRPrintText) {
                textos.add(((JRPrintText) e).getFullText());
            }
        }
        return textos;
    }

    /** For each bubble column, the digit shown filled, or "" when none is. */
    private static List<String> bolhasMarcadas(List<String> textos) {
        List<String> marcadas = new ArrayList<>();
        for (String t : textos) {
            String[] linhas = t.split("\n");
            if (linhas.length == 10 && linhas[1].matches("[1●]")) {
                marcadas.add(t.contains("●") ? String.valueOf(List.of(linhas).indexOf("●")) : "");
            }
        }
        return marcadas;
    }

    private static String base64(String payload) {
        // Left-justifies to 190 characters: ANA is 38 ASCII bytes, its Base64 is 52 characters,
        // and 138 spaces follow.
        return String.format("%-190s", Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)));
    }

    private static String qrcode(JRPrintPage pagina) throws Exception {
        for (JRPrintElement e : pagina.getElements()) {
            if (e instanceof JRPrintImage) {
                // Only the first image element on the page is decoded, and its renderer is cast to
                // DataRenderable to get the raw bytes; a page with no image returns null, which
                // fails the comparison.
                byte[] png = ((DataRenderable) ((JRPrintImage) e).getRenderer()).getData(DefaultJasperReportsContext.getInstance());
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                        new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))));
                return new QRCodeReader().decode(bitmap).getText();
            }
        }
        return null;
    }
}
