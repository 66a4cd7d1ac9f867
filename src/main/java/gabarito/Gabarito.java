/*
 * Builds and shows a printable answer-sheet report for students picked by command-line filters. It
 * reads ranges and codes from the arguments and, when a selector is given, first loads the chosen
 * matriculas so their placeholders can be added to the main query. It then runs one query for the
 * student rows. For each row it runs a second query for the subject column ranges and builds a map
 * of header lines, single-digit bubble values and a QR code image. The list of maps feeds a
 * compiled Jasper report that opens in a viewer window.
 */
package gabarito;

import com.google.zxing.WriterException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.view.JasperViewer;

public class Gabarito {

    /**
     * Argument layout: args[0] school range "low-high", args[1] year, args[2] grau_serie range,
     * args[3] turma range, args[4] comma-separated turnos, args[5] etapa, args[6] prova, args[7]
     * seq range, args[8] user, args[9] selector or "#", and an optional args[10] footer text. A
     * missing argument, or a range without "-", throws ArrayIndexOutOfBoundsException, which the
     * catch below does not handle.
     */
    public static void main(String[] args) throws WriterException {
        try (Connection con =  ConexaoMySQLProperties.getConnection()) {
            String[] esc = args[0].split("-");
            String[] gs = args[2].split("-");
            String[] tm = args[3].split("-");
            // The limit -1 keeps trailing empty strings, so "M,T," gives three entries. Each entry
            // becomes one "?" in the IN list, including the empty one.
            String[] turnos = args[4].split(",", -1);
            String[] aseq = args[7].split("-");
            // A single space is the default footer when no args[10] is passed.
            String texto = " ";
            if (args.length > 10) {
                texto = args[10];
            }
            ResultSet resN;
            String matriculas = "";
            String nWhere = "";
            List<String> listaMatriculas = new ArrayList<>();
            // "#" means no selector: listaMatriculas stays empty and nWhere adds no matricula
            // filter.
            if (!args[9].equals("#")) {
                String sqlN = "SELECT matricula FROM seletor WHERE usuario = ? AND seletor = ?";
                PreparedStatement psN = con.prepareStatement(sqlN);
                psN.setString(1, args[8]);
                psN.setString(2, args[9]);
                resN = psN.executeQuery();
                // With no rows nWhere stays empty, so the query is not limited by matricula at
                // all. With two rows, matriculas becomes ",?,?" and substring(1) drops the leading
                // comma, giving "IN (?,?)".
                if (resN.isBeforeFirst()) {
                    while (resN.next()) {
                        matriculas = matriculas + ",?";
                        listaMatriculas.add(resN.getString("matricula"));
                    }
                    nWhere = " AND abc.matricula IN (" + matriculas.substring(1) + ") ";
                }
                psN.close();
            }
            // Placeholder order is school low/high, year, grau_serie low/high, seq low/high, one
            // per turno, turma low/high, one per selected matricula, etapa, prova. The bindings
            // below must follow exactly this order. All values are bound as strings, so the range
            // comparisons depend on how MySQL compares them with the column types.
            String sql1 = "SELECT esc.nome_fantasia, alu.nome, mat.seq, ser.serie_longa9, ser.grau_longo, abc.* FROM abcdealn abc "
                    + "INNER JOIN matrics mat ON mat.matricula = abc.matricula AND mat.codigo_escola=abc.codigo_escola AND mat.ano=abc.ano "
                    + "INNER JOIN alunos alu ON alu.matricula = abc.matricula "
                    + "INNER JOIN series ser ON ser.grau_serie = abc.grau_serie "
                    + "INNER JOIN escolas esc ON esc.codigo_escola = abc.codigo_escola "
                    + "WHERE abc.codigo_escola >= ? AND abc.codigo_escola <= ? AND abc.ano = ? AND abc.grau_serie >= ? AND abc.grau_serie <= ? AND mat.seq >= ? AND mat.seq <= ? AND abc.turno IN (" + String.join(",", Collections.nCopies(turnos.length, "?")) + ") AND abc.turma >= ? AND abc.turma <= ?" + nWhere + " AND abc.etapa = ? AND abc.prova = ? "
                    + "ORDER BY abc.codigo_escola, abc.grau_serie, abc.turno, abc.turma, mat.seq";
            // Printing the SQL is switched on only by the presence of debug.txt in the working
            // directory.
            File arquivo = new File("./debug.txt");
            if (arquivo.exists()) {
                System.out.println("Debug:");
                System.out.println(sql1);
            }
            PreparedStatement ps1 = con.prepareStatement(sql1);
            // idx is advanced by each bind, so the variable-length turno and matricula lists shift
            // every later position correctly.
            int idx = 1;
            ps1.setString(idx++, esc[0]);
            ps1.setString(idx++, esc[1]);
            ps1.setString(idx++, args[1]);
            ps1.setString(idx++, gs[0]);
            ps1.setString(idx++, gs[1]);
            ps1.setString(idx++, aseq[0]);
            ps1.setString(idx++, aseq[1]);
            for (String t : turnos) {
                ps1.setString(idx++, t);
            }
            ps1.setString(idx++, tm[0]);
            ps1.setString(idx++, tm[1]);
            for (String m : listaMatriculas) {
                ps1.setString(idx++, m);
            }
            ps1.setString(idx++, args[5]);
            ps1.setString(idx++, args[6]);
            ResultSet res = ps1.executeQuery();
            String sql2;
            List<Map<String, ?>> maps = new ArrayList<>();
            String inputProva;
            char[] caracteres, caracteresProva;
            String etapa;
            String base64EncodedString, escola, ano2, grau_serie, turno2, turma2, etapa2, prova2;
            BufferedImage qrCodeImage;
            ResultSet res2;
            String questao1, questao2, disciplina, sequencial;
            int i, nQuestoes;
            while (res.next()) {
                String linha01, linha02, nome, linha03, matricula, qrcode, nome_escola;
                String turma, prova, turno;
                // ("00" + s).substring(s.length()) keeps the last two characters: "5" gives
                // "005".substring(1) = "05", and "123" gives "00123".substring(3) = "23". A null
                // column here throws NullPointerException.
                turma = "Turma: " + ("00" + res.getString("abc.turma")).substring(res.getString("abc.turma").length());
                // Only "M" and "T" are matched. Any other value, including null, is shown as
                // Noite.
                turno = "M".equals(res.getString("abc.turno")) ? "Manhã" : "T".equals(res.getString("abc.turno")) ? "Tarde" : "Noite";
                // Same trick with eight zeros: "1234" gives "000000001234".substring(4) =
                // "00001234". Longer matriculas keep only their last eight characters.
                matricula = ("00000000" + res.getString("abc.matricula")).substring(res.getString("abc.matricula").length());
                nome = matricula + " - " + res.getString("alu.nome");
                linha01 = "Esc: " + ("00" + res.getString("abc.codigo_escola")).substring(res.getString("abc.codigo_escola").length());
                linha01 += "  " + res.getString("ser.serie_longa9") + " / " + res.getString("ser.grau_longo");
                linha01 += "  " + turma + "  " + turno;
                sequencial = "Sequencial: " + ("00" + res.getString("mat.seq")).substring(res.getString("mat.seq").length());
                prova = "Prova: " + ("00" + res.getString("abc.prova")).substring(res.getString("abc.prova").length());
                // linha02 is stored only after the subject loop, when the question count is known.
                linha02 = sequencial + "   Etapa: " + res.getString("abc.etapa") + "   " + prova + "   Gabarito: " + res.getString("abc.gabarito");
                linha03 = texto;
                qrcode = nome;
                // The QR text starts as "matricula - name-etapa-prova-gabarito" and is extended
                // after the subject query.
                qrcode += "-" + res.getString("abc.etapa") + "-" + res.getString("abc.prova") + "-" + res.getString("abc.gabarito");
                Map<String, Object> map = new HashMap<>();
                nome_escola = res.getString("esc.nome_fantasia");
                map.put("nome_escola", nome_escola);
                map.put("nome", nome);
                map.put("linha01", linha01);
                map.put("linha03", linha03);

                // Matricula is already padded to eight characters, so n1..n8 each hold one digit.
                // A non-digit character is skipped, which shifts the later digits forward and
                // leaves the last bubbles empty.
                String n11 = "", n10 = "", n8 = "", n7 = "", n6 = "", n5 = "", n4 = "", n3 = "", n2 = "", n1 = "";

                // Convertendo a String em um array de caracteres
                caracteres = matricula.toCharArray();

                // Contador para acompanhar a posição dos números
                int contador = 0;

                // Percorrendo cada caractere da String usando o forEach (for-each loop)
                for (char c : caracteres) {
                    // Verificando se o caractere é um dígito (número)
                    if (Character.isDigit(c)) {
                        // Armazenando o número correspondente na subString correta
                        switch (++contador) {
                            case 1:
                                n1 = Character.toString(c);
                                break;
                            case 2:
                                n2 = Character.toString(c);
                                break;
                            case 3:
                                n3 = Character.toString(c);
                                break;
                            case 4:
                                n4 = Character.toString(c);
                                break;
                            case 5:
                                n5 = Character.toString(c);
                                break;
                            case 6:
                                n6 = Character.toString(c);
                                break;
                            case 7:
                                n7 = Character.toString(c);
                                break;
                            case 8:
                                n8 = Character.toString(c);
                                break;
                            default:
                                // Ignora os dígitos adicionais que não são esperados para essa operação
                        }
                    }
                }
                // Etapa letters A, B, C, D and R become the bubble digits 5 to 9. Any other value
                // passes through unchanged. A null etapa makes the string switch throw
                // NullPointerException.
                etapa = res.getString("abc.etapa");
                switch (etapa) {
                    case "A":
                        etapa = "5";
                        break;
                    case "B":
                        etapa = "6";
                        break;
                    case "C":
                        etapa = "7";
                        break;
                    case "D":
                        etapa = "8";
                        break;
                    case "R":
                        etapa = "9";
                        break;
                }

                // Prova is padded to two characters, and its two digits fill bubbles 10 and 11:
                // "7" becomes "07", so n10 = "0" and n11 = "7".
                inputProva = ("00" + res.getString("abc.prova")).substring(res.getString("abc.prova").length());

                // Convertendo a String em um array de caracteres
                caracteresProva = inputProva.toCharArray();

                // Contador para acompanhar a posição dos números
                int contadorProva = 0;

                // Percorrendo cada caractere da String usando o forEach (for-each loop)
                for (char c : caracteresProva) {
                    // Verificando se o caractere é um dígito (número)
                    if (Character.isDigit(c)) {
                        // Armazenando o número correspondente na subString correta
                        switch (++contadorProva) {
                            case 1:
                                n10 = Character.toString(c);
                                break;
                            case 2:
                                n11 = Character.toString(c);
                                break;
                            default:
                                // Ignora os dígitos adicionais que não são esperados para essa operação
                        }
                    }
                }

                // The bola_ keys, like every other map key, must match the field names in the
                // compiled report. Bubble 12 takes the raw gabarito value without padding.
                map.put("bola_1", n1);
                map.put("bola_2", n2);
                map.put("bola_3", n3);
                map.put("bola_4", n4);
                map.put("bola_5", n5);
                map.put("bola_6", n6);
                map.put("bola_7", n7);
                map.put("bola_8", n8);
                map.put("bola_9", etapa);
                map.put("bola_10", n10);
                map.put("bola_11", n11);
                map.put("bola_12", res.getString("abc.gabarito"));

                // These raw values, not the padded display strings, key the subject query and the
                // QR text.
                escola = res.getString("abc.codigo_escola");
                ano2 = res.getString("abc.ano");
                grau_serie = res.getString("abc.grau_serie");
                turno2 = res.getString("abc.turno");
                turma2 = res.getString("abc.turma");
                etapa2 = res.getString("abc.etapa");
                prova2 = res.getString("abc.prova");

                // One query is run per student row. grau_serie, turno, turma, etapa and prova are
                // unqualified, so they must resolve to columns of abcdeprv only. ORDER BY
                // coluna_inicial makes the disc_ numbering follow column order.
                sql2 = "SELECT d.coluna_inicial, d.coluna_final, d.nome_disciplina, d.nao_visualizar, p.* FROM abcdeprv p "
                        + "INNER JOIN abcdedis d ON d.definicao = p.definicao "
                        + "WHERE p.codigo_escola = ? AND p.ano = ? AND grau_serie = ? AND turno = ? AND turma = ? AND etapa = ? AND prova = ? ORDER BY d.coluna_inicial";
                PreparedStatement ps2 = con.prepareStatement(sql2);
                ps2.setString(1, escola);
                ps2.setString(2, ano2);
                ps2.setString(3, grau_serie);
                ps2.setString(4, turno2);
                ps2.setString(5, turma2);
                ps2.setString(6, etapa2);
                ps2.setString(7, prova2);
                res2 = ps2.executeQuery();
                // The counters are reset for every student so disc_ entries and the count never
                // carry over from the previous row.
                i = 1;
                questao1 = "";
                questao2 = "";
                disciplina = "";
                nQuestoes = 0;
                while (res2.next()) {
                    // Only rows with nao_visualizar 0 produce disc_ entries, numbered 1, 2, 3 with
                    // no gaps in column order. nQuestoes ends up as coluna_final of the last visible
                    // row. It stays 0 when there is none.
                    if (res2.getInt("d.nao_visualizar") == 0) {
                        // Each column number is padded to two digits, as in "01-10  Matemática".
                        questao1 = ("00" + res2.getString("d.coluna_inicial")).substring(res2.getString("d.coluna_inicial").length());
                        questao2 = ("00" + res2.getString("d.coluna_final")).substring(res2.getString("d.coluna_final").length());
                        disciplina = res2.getString("d.nome_disciplina");
                        map.put("disc_" + i, questao1 + "-" + questao2 + "  " + disciplina);
                        nQuestoes = res2.getInt("d.coluna_final");
                        i++;
                    }
                }
                ps2.close();
                map.put("linha02", linha02 + "   Questões: " + nQuestoes);

                // Final QR text: the earlier part, then question count, school, year from args[1],
                // grau_serie, turno and turma, separated by "-".
                qrcode = qrcode + "-" + nQuestoes + "-" + escola + "-" + args[1] + "-" + grau_serie + "-" + turno2 + "-" + turma2;
                // Converter para bytes usando UTF-8
                byte[] utf8Bytes = qrcode.getBytes(StandardCharsets.UTF_8);
                // Codificar os bytes para Base64
                base64EncodedString = Base64.getEncoder().encodeToString(utf8Bytes);
                // The plain QR text of each student is printed to standard output.
                System.out.println(qrcode);
                // "%-190s" right-pads with spaces to at least 190 characters. A longer Base64
                // string is kept whole, not cut.
                base64EncodedString = String.format("%-190s", base64EncodedString);
                qrCodeImage = QRCodeUtil.generateQRCodeImage(base64EncodedString);

                // The count is also stored alone as text, next to its use inside linha02.
                map.put("questoes", String.valueOf(nQuestoes));
                map.put("qrcode", qrCodeImage);
                maps.add(map);
            }
            // Closing ps1 also closes its result set. ps2 is closed inside the loop for each
            // student.
            ps1.close();
            // Preenchendo o relatório
            JasperPrint printReport = JasperFillManager.fillReport(".//jasper//abcde.jasper", null, new JRBeanCollectionDataSource(maps));

            // Exibindo o relatório utilizando o JasperViewer
            JasperViewer viewer = new JasperViewer(printReport, true);
            viewer.setTitle("Gestor ABCDE");
            // The icon path is also relative to the working directory.
            ImageIcon icone = new ImageIcon("..//Bitmaps//icone.jpg");
            viewer.setIconImage(icone.getImage());
            viewer.setVisible(true);
        } catch (SQLException | ClassNotFoundException | JRException ex) {
            // SQL, driver-loading and report errors are only logged. A WriterException from QR
            // generation leaves main through its throws clause.
            Logger.getLogger(Gabarito.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
