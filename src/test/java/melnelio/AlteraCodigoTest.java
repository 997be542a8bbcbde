/*
 * Checks alteraCodigo on new ComandoSAT objects. Each change attempt, whether refused or accepted,
 * is followed by a successful atualizarSAT, so the object always keeps a code the SAT accepts.
 */
package melnelio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** alteraCodigo: option 1 uses the stored code, other options the code given; 18000 alone changes it. */
class AlteraCodigoTest {

    @Test
    void alteraCodigo() {
        ComandoSAT sat = new ComandoSAT(null);
        // An empty code with option 2 is refused before any session number is taken, so
        // getUltimaSessao stays 0.
        assertEquals("Código informado inválido", sat.alteraCodigo(2, "", "novo12345", "novo12345"));
        assertEquals(0, sat.getUltimaSessao());
        assertEquals("Código de ativação inválido", sat.alteraCodigo(2, "00000000", "novo12345", "novo12345"));
        assertEquals("Software Atualizado com Sucesso", sat.atualizarSAT());

        // Option 1 ignores the empty code argument. The new code and its confirmation match, so
        // the change goes through.
        assertEquals("Código de ativação alterado com sucesso.", sat.alteraCodigo(1, "", "novo12345", "novo12345"));
        assertEquals("Software Atualizado com Sucesso", sat.atualizarSAT());

        // The confirmation differs from the new code, so the change is refused.
        assertEquals("Código de ativação ou confirmação inválidos", sat.alteraCodigo(1, "", "outro1234", "outro9999"));
        assertEquals("Software Atualizado com Sucesso", sat.atualizarSAT());

        // With option 2 the given code is used, and 18000 is the result that marks the change as
        // done.
        assertEquals("Código de ativação alterado com sucesso.", sat.alteraCodigo(2, "99999999", "outro1234", "outro1234"));
        assertEquals(18000, sat.getResultado());
        assertEquals("Software Atualizado com Sucesso", sat.atualizarSAT());
    }
}
