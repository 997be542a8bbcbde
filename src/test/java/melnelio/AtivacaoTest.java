/*
 * Takes one ComandoSAT through four activations: a code that is too short, a malformed CNPJ, a
 * first valid activation and a repeat.
 */
package melnelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Activation with an AC-SAT certificate: the code is taken on 04000 alone. */
class AtivacaoTest {

    @Test
    void ativarSAT() {
        ComandoSAT sat = new ComandoSAT(null);
        // With certificate type 1, ativarSAT returns null in every case here, so the outcome is
        // read only from getResultado and getMensagem.
        assertNull(sat.ativarSAT("11222333000181", "curto", 1, 35));
        assertEquals(4001, sat.getResultado());
        // A 12-digit CNPJ, instead of 14 digits, is rejected with the SEFAZ message.
        assertNull(sat.ativarSAT("112223330001", "segredo123", 1, 35));
        assertEquals("SEFAZ não reconhece este SAT (CNPJ inválido)", sat.getMensagem());
        assertEquals("Software Atualizado com Sucesso", sat.atualizarSAT());

        assertNull(sat.ativarSAT("11222333000181", "segredo123", 1, 35));
        assertEquals(4000, sat.getResultado());
        assertEquals("Ativado corretamente", sat.getMensagem());
        assertEquals("Software Atualizado com Sucesso", sat.atualizarSAT());

        // A second activation is refused even when it uses a different code.
        assertNull(sat.ativarSAT("11222333000181", "outro12345", 1, 35));
        assertEquals("SAT já ativado", sat.getMensagem());
        assertEquals("Software Atualizado com Sucesso", sat.atualizarSAT());
    }
}
