import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import melnelio.ComandoSAT;

/**
 * What a point-of-sale program does with ComandoSAT: activate the SAT, log in, consult it and send
 * a sale. Arguments: the taxpayer's CNPJ, the activation code and the sale XML file.
 */
public class ExemploPDV {

    public static void main(String[] args) throws Exception {
        ComandoSAT sat = new ComandoSAT(null);

        mostra("ativarSAT", sat.ativarSAT(args[0], args[1], 1, 35), sat);

        sat.registrarCodigo();
        mostra("registrarCodigo", null, sat);

        mostra("consultarSAT", sat.consultarSAT(), sat);

        String venda = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
        mostra("enviarDadosVenda", sat.enviarDadosVenda(venda), sat);
    }

    private static void mostra(String passo, String retorno, ComandoSAT sat) {
        System.out.println(passo + ": " + sat.getResultado() + " " + sat.getMensagem());
        if (retorno != null) {
            System.out.println(retorno);
        }
    }
}
