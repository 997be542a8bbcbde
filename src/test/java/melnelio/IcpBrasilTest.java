/*
 * With certificate type 2, ativarSAT returns a Base64 request with result 4006, and the
 * certificate is then sent with comunicarCertificado.
 */
package melnelio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Base64;

import org.junit.jupiter.api.Test;

/** Activation with an ICP-Brasil certificate: the code is taken on 04006, then the certificate is sent. */
class IcpBrasilTest {

    @Test
    void ativarSATEComunicarCertificado() {
        ComandoSAT sat = new ComandoSAT(null);
        String csr = sat.ativarSAT("11222333000181", "segredo123", 2, 35);
        assertEquals(4006, sat.getResultado());
        // The decoded request names the SAT number, the CNPJ and the UF that were passed in.
        assertEquals("CSR SAT 900004019 CNPJ 11222333000181 UF 35", new String(Base64.getDecoder().decode(csr)));
        // An empty certificate is refused, and a non-empty one succeeds with result 5000.
        assertEquals("Certificado inválido", sat.comunicarCertificado(""));
        assertEquals("Certificado transmitido com sucesso", sat.comunicarCertificado("MIIcertificado"));
        assertEquals(5000, sat.getResultado());
    }
}
