/*
 * Declares the native functions that JNA binds by matching each method name to an export of the
 * loaded library. Every call takes a session number first, most also take the activation code, and
 * each returns the library's pipe-delimited reply as a Java String.
 */
package melnelio;

import com.sun.jna.Library;

public interface FuncoesSAT extends Library {

    public String AtivarSAT(int numeroSessao, int subComando, String codigoAtivacao, String cnpj, int cUF);

    public String ComunicarCertificadoICPBRASIL(int numeroSessao, String codigoAtivacao, String certificado);

    /**
     * byte[] arguments reach the library as a pointer to the array's bytes, so callers append
     * their own NUL terminator.
     */
    public String EnviarDadosVenda(int numeroSessao, String codigoAtivacao, byte[] dadosVenda);

    public String CancelarUltimaVenda(int numeroSessao, String codigoAtivacao, String chave, byte[] dadosCancelamento);

    public String ConsultarSAT(int numeroSessao);

    public String TesteFimAFim(int numeroSessao, String codigoAtivacao, byte[] dadosVenda);

    public String ConsultarStatusOperacional(int numeroSessao, String codigoAtivacao);

    public String ConsultarNumeroSessao(int numeroSessao, String codigoAtivacao, int cNumeroDeSessao);

    public String ConfigurarInterfaceDeRede(int numeroSessao, String codigoAtivacao, String dadosConfiguracao);

    public String AssociarAssinatura(int numeroSessao, String codigoAtivacao, String cnpjs, String assinaturaCnpjs);

    public String AtualizarSoftwareSAT(int numeroSessao, String codigoAtivacao);

    public String ExtrairLogs(int numeroSessao, String codigoAtivacao);

    public String BloquearSAT(int numeroSessao, String codigoAtivacao);

    public String DesbloquearSAT(int numeroSessao, String codigoAtivacao);

    public String TrocarCodigoDeAtivacao(int numeroSessao, String codigoAtivacao, int opcao, String novoCodigo, String confNovoCodigo);

}
