/*
 * Exercises each ComandoSAT command on one static SAT object, activated once in ativa before any
 * test runs. The tests share that object and run in no fixed order, so a test that blocks the SAT
 * also unblocks it before it ends. Commands that open a dialog are answered through
 * Dialogos.responder, which is started before the command so it is already watching when the
 * dialog appears. Issued sales are recognised by their access key, matched with CHAVE.
 */
package melnelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of ComandoSAT on a SAT activated once for the class. */
class ComandoSATTest {

    /**
     * This value is used both to activate the SAT and inside CHAVE, so changing it also changes
     * the expected key.
     */
    static final String CNPJ = "11222333000181";
    static final String CNPJ_SH = "22333444000192";
    static final String CODIGO = "segredo123";
    /**
     * The product name contains a non-ASCII letter, so the tests also check that the text comes
     * back unchanged in the CF-e.
     */
    static final String VENDA = "<CFe><infCFe versaoDadosEnt=\"0.07\"><det nItem=\"1\"><prod><xProd>Café</xProd></prod></det></infCFe></CFe>";
    /**
     * The key starts with CFe and 35, the UF passed to ativarSAT, then four digits, the CNPJ and
     * 59900004019, which contains the SAT number 900004019. Group 1 captures the whole key and
     * group 2 captures six digits.
     */
    static final Pattern CHAVE = Pattern.compile("Id=\"(CFe35\\d{4}" + CNPJ + "59900004019(\\d{6})\\d{7})\"");

    static ComandoSAT sat;

    /**
     * Runs once for the class, and every later test depends on this activation succeeding with
     * result 4000.
     */
    @BeforeAll
    static void ativa() {
        sat = new ComandoSAT(null);
        assertNull(sat.ativarSAT(CNPJ, CODIGO, 1, 35));
        assertEquals(4000, sat.getResultado());
    }

    @Test
    void carregaBibliotecaEConsultaSAT() {
        // A new object with no code registered still gets the status reply.
        assertEquals("SAT em operação", new ComandoSAT(null).consultarSAT());
    }

    @Test
    void registrarCodigo() {
        ComandoSAT outro = new ComandoSAT(null);
        // registrarCodigo opens the login panel, and CODIGO is typed into it. The later
        // atualizarSAT succeeds only if the typed code was stored.
        Dialogos.responder(CODIGO);
        outro.registrarCodigo();
        assertEquals("Software Atualizado com Sucesso", outro.atualizarSAT());
    }

    @Test
    void associarAssinatura() {
        // 13000 is the success result. A contributor CNPJ other than the activated one is refused.
        assertEquals("Assinatura do AC Registrada", sat.associarAssinatura(CNPJ, CNPJ_SH, "assinatura"));
        assertEquals(13000, sat.getResultado());
        assertEquals("CNPJ do contribuinte diverge do cadastrado", sat.associarAssinatura(CNPJ_SH, CNPJ_SH, "assinatura"));
    }

    @Test
    void enviarDadosVenda() throws Exception {
        // The sale opens a dialog showing the raw reply: the session number, 06000, 0000, the
        // message and three empty fields.
        CompletableFuture<String> dialogo = Dialogos.responder(null);
        String cfe = sat.enviarDadosVenda(VENDA);
        assertEquals(sat.getUltimaSessao() + "|06000|0000|Emitido com sucesso + conteúdo notas.|||", dialogo.get());
        assertEquals(6000, sat.getResultado());
        assertEquals("Emitido com sucesso + conteúdo notas.", sat.getMensagem());
        assertTrue(cfe.contains("<xProd>Café</xProd>"), cfe);
        assertTrue(CHAVE.matcher(cfe).find(), cfe);
    }

    @Test
    void cancelarUltimaVenda() {
        Dialogos.responder(null);
        // A fresh sale provides the key to cancel. Each command opens its own dialog, so a
        // responder is started before each one.
        Matcher venda = CHAVE.matcher(sat.enviarDadosVenda(VENDA));
        assertTrue(venda.find());
        Dialogos.responder(null);
        String cancelamento = "<CFeCanc><infCFe chCanc=\"" + venda.group(1) + "\"></infCFe></CFeCanc>";
        String cfe = sat.cancelarUltimaVenda(cancelamento, venda.group(1));
        assertEquals("Cupom cancelado com sucesso + conteúdo CF-e-SAT cancelado.", sat.getMensagem());
        Matcher nova = CHAVE.matcher(cfe);
        assertTrue(nova.find() && cfe.contains("chCanc=\"" + venda.group(1)), cfe);
        // The cancellation CF-e carries a new key that refers to the cancelled one through chCanc.
        assertNotEquals(venda.group(1), nova.group(1));
        // Cancelling the same sale a second time fails, returning null with result 7007.
        assertNull(sat.cancelarUltimaVenda(cancelamento, venda.group(1)));
        assertEquals(7007, sat.getResultado());
    }

    @Test
    void testeFimaFim() {
        String cfe = sat.testeFimaFim(VENDA);
        assertEquals("Emitido com sucesso", sat.getMensagem());
        assertTrue(cfe.contains("<xProd>Café</xProd>") && CHAVE.matcher(cfe).find(), cfe);
        // Input without the CFe structure fails with result 9010.
        assertNull(sat.testeFimaFim("<venda/>"));
        assertEquals(9010, sat.getResultado());
    }

    @Test
    void configuraRedeEConsultarEstadoOperacional() {
        assertEquals("Rede Configurada com Sucesso", sat.configuraRede("<config><tipoLan>DHCP</tipoLan></config>"));
        // The limit of -1 keeps trailing empty fields, so the count is exactly 28.
        String[] campos = sat.consultarEstadoOperacional().split("\\|", -1);
        assertEquals(10000, sat.getResultado());
        assertEquals(28, campos.length);
        // Field 5 is the SAT number, field 6 is the LAN type just configured and field 27 is the
        // block state: 0 here, and 2 while blocked, as bloqueiaEDesbloqueiaSAT shows.
        assertEquals("900004019", campos[5]);
        assertEquals("DHCP", campos[6]);
        assertEquals("0", campos[27]);
    }

    @Test
    void consultarNumeroSessao() {
        // Creates a session whose number can then be looked up.
        sat.atualizarSAT();
        int sessao = sat.getUltimaSessao();
        assertEquals(sessao + "|14000|Software Atualizado com Sucesso||", sat.consultarNumeroSessao(sessao));
        // Session 900000906 does not exist, so the SAT answers 11003.
        assertEquals("900000906|11003|Sessão não existe||", sat.testaEnvioComando(CODIGO, 900000906, 1));
    }

    @Test
    void atualizarSAT() {
        assertEquals("Software Atualizado com Sucesso", sat.atualizarSAT());
        assertEquals(14000, sat.getResultado());
    }

    @Test
    void extrairLog() {
        sat.consultarSAT();
        int sessao = sat.getUltimaSessao();
        // Each log line has the form " session command result" followed by a newline.
        assertTrue(sat.extrairLog().contains(" " + sessao + " ConsultarSAT 08000\n"));
        assertEquals("Transferência completa", sat.getMensagem());
    }

    @Test
    void bloqueiaEDesbloqueiaSAT() {
        assertEquals("Equipamento SAT bloqueado com sucesso.", sat.bloqueiaSAT());
        assertTrue(sat.consultarEstadoOperacional().endsWith("|2"));
        // While the SAT is blocked, sales are refused and return null.
        assertNull(sat.enviarDadosVenda(VENDA));
        assertEquals("SAT bloqueado pelo contribuinte", sat.getMensagem());
        // Unblocking restores the shared SAT for the other tests.
        assertEquals("Equipamento SAT desbloqueado com sucesso.", sat.desbloqueiaSAT());
        assertTrue(sat.consultarEstadoOperacional().endsWith("|0"));
    }

    @Test
    void testeComandoSAT() {
        // The log shows that this command queried session 900000906, which was answered with
        // 11003.
        sat.testeComandoSAT(CODIGO);
        assertEquals(10000, sat.getResultado());
        assertTrue(sat.extrairLog().contains(" 900000906 ConsultarNumeroSessao 11003\n"));
    }

    @Test
    void codigoErradoRecusadoPeloSAT() {
        // This object never registered CODIGO, so the SAT itself refuses its commands with results
        // ending in 001.
        ComandoSAT outro = new ComandoSAT(null);
        assertEquals("Código de ativação inválido", outro.atualizarSAT());
        assertEquals(14001, outro.getResultado());
        assertEquals("Código de ativação inválido", outro.associarAssinatura(CNPJ, CNPJ_SH, "assinatura"));
        assertNull(outro.enviarDadosVenda(VENDA));
        assertEquals(6001, outro.getResultado());
    }
}
