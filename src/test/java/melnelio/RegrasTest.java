/*
 * Checks the guards on objects whose registered code is "123", typed into the registrarCodigo
 * dialog. Commands that need the code return null before a session is numbered, leaving session
 * and result at 0. configuraRede, extrairLog and a later atualizarSAT still reach the SAT. A
 * library name that cannot be loaded shows an error dialog, and the commands tried afterwards
 * return null.
 */
package melnelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/** The guards ComandoSAT's commands rest on, on a SAT never activated (its code stays "00000000"). */
class RegrasTest {

    /**
     * Each call builds a separate object, so what one test does to its code cannot affect another
     * test.
     */
    private static ComandoSAT comCodigoCurto() {
        ComandoSAT sat = new ComandoSAT(null);
        Dialogos.responder("123");
        sat.registrarCodigo();
        return sat;
    }

    /**
     * All nine commands are refused locally, so no session number or result is ever set.
     */
    @Test
    void codigoCurtoNaoChamaOSAT() {
        ComandoSAT sat = comCodigoCurto();
        assertNull(sat.comunicarCertificado("MIIcertificado"));
        assertNull(sat.associarAssinatura("11222333000181", "22333444000192", "assinatura"));
        assertNull(sat.enviarDadosVenda("<CFe/>"));
        assertNull(sat.cancelarUltimaVenda("<CFeCanc/>", "CFe1"));
        assertNull(sat.testeFimaFim("<CFe/>"));
        assertNull(sat.atualizarSAT());
        assertNull(sat.bloqueiaSAT());
        assertNull(sat.desbloqueiaSAT());
        assertNull(sat.consultarNumeroSessao(123456));
        assertEquals(0, sat.getUltimaSessao());
        assertEquals(0, sat.getResultado());
    }

    @Test
    void codigoCurtoVoltaAoPadrao() {
        // These two calls still reach the SAT even though the registered code is short.
        assertEquals("Rede Configurada com Sucesso", comCodigoCurto().configuraRede("<config><tipoLan>DHCP</tipoLan></config>"));
        assertTrue(comCodigoCurto().extrairLog().contains(" ConfigurarInterfaceDeRede 12000\n"));
        ComandoSAT sat = comCodigoCurto();
        assertNull(sat.consultarEstadoOperacional());
        assertEquals(0, sat.getUltimaSessao());
        // Unlike right after registration, atualizarSAT now succeeds once
        // consultarEstadoOperacional has been refused.
        assertEquals("Software Atualizado com Sucesso", sat.atualizarSAT());
    }

    @Test
    void bibliotecaAusente() throws Exception {
        // The error dialog opens during construction, so the responder must be started before the
        // object is built.
        CompletableFuture<String> dialogo = Dialogos.responder(null);
        ComandoSAT sat = new ComandoSAT("Inexistente");
        assertTrue(dialogo.get().startsWith("Erro Library"), dialogo.get());
        assertNull(sat.consultarSAT());
        assertNull(sat.ativarSAT("11222333000181", "segredo123", 1, 35));
        assertNull(sat.consultarNumeroSessao(123456));
    }
}
