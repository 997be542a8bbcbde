/*
 * Wraps a native library loaded through JNA and exposes its commands as Java methods. The
 * constructor loads the library into dll. Each command method then clears the per-command fields
 * and draws a fresh six-digit session number into ultimaSessao. It passes that number with the
 * activation code held in codigo and splits the pipe-delimited reply into those fields. codigo
 * starts as eight zeros and is replaced by registrarCodigo, by a successful ativarSAT or by
 * alteraCodigo; most commands refuse to run while it is shorter than eight characters. Callers
 * read the outcome afterwards through getResultado, getMensagem, getUltimaSessao and
 * getTempoResposta.
 */
package melnelio;

import com.sun.jna.Native;
import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.util.Calendar;
import java.util.Random;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import melnelio.ui.JanelaLogar;

public class ComandoSAT {

    /**
     * Native binding; stays null if every load attempt fails.
     */
    private FuncoesSAT dll = null;
    /**
     * Activation code sent with most commands; the constructor sets eight zeros so the length
     * checks pass until it is replaced.
     */
    private String codigo = null;
    /**
     * Milliseconds spent in the last successful consultarNumeroSessao call, otherwise 0.
     */
    private long tempoResposta = 0L;
    /**
     * Random session number sent with the last command, exposed through getUltimaSessao.
     */
    private int ultimaSessao = 0;
    private String nomeDll;
    /**
     * Fields parsed by position from the last reply: session echo, return code, message, then the
     * later fields and payload. Most commands clear them first, so values from an earlier reply
     * don't survive a short one.
     */
    private String numeroSessao = null;
    private String codigoRetorno = null;
    private String mensagem = null;
    private String cod = null;
    private String mensagemSefaz = null;
    private String resultado = null;

    /**
     * A null name falls back to "SAT". Loading depends on os.name: any name containing "win" tries
     * the Windows paths, and every other system is handled as Linux.
     */
    public ComandoSAT(String nomedll) {
        if (nomedll == null) {
            nomedll = "SAT";
        }
        this.nomeDll = nomedll;
        codigo = "00000000";

       //carrega dll dependendo o Sistema Operacional   
        String OS = System.getProperty("os.name").toLowerCase();
        // Each attempt below runs only while dll is still null, in the order 32bits/, 64bits/,
        // name.dll, then the bare name. Failures are silent except the last one, which shows the
        // link error, and a final dialog reports when none loaded.
        if (OS.contains("win")) {

            try {
                if (dll == null) {
                    dll = Native.loadLibrary("32bits/" + nomedll + ".dll", FuncoesSAT.class);
                }
            } catch (UnsatisfiedLinkError e) {
                dll = null;
            }

            try {
                if (dll == null) {
                    dll = Native.loadLibrary("64bits/" + nomedll + ".dll", FuncoesSAT.class);
                }
            } catch (UnsatisfiedLinkError e) {
                dll = null;
            }

            try {
                if (dll == null) {
                    dll = Native.loadLibrary(nomedll + ".dll", FuncoesSAT.class);
                }
            } catch (UnsatisfiedLinkError e) {
                dll = null;
            }

            try {
                if (dll == null) {
                    dll = Native.loadLibrary(nomedll, FuncoesSAT.class);
                }
            } catch (UnsatisfiedLinkError e) {
                dll = null;
                JOptionPane.showMessageDialog(null, "Erro Library" + e.getMessage());
            }

            if (dll == null) {
                JOptionPane.showMessageDialog(null, "Erro DLL");
            }

        } else { // Linux
                       
            try {
                // Only lib<name>.so is tried here. On failure dll remains null, and most command
                // methods then throw NullPointerException inside their try blocks, which they
                // absorb.
                dll = Native.loadLibrary("lib" + nomedll + ".so", FuncoesSAT.class);
            } catch (UnsatisfiedLinkError e) {
                JOptionPane.showMessageDialog(null, "Erro Library" + e.getMessage());
            }    
        }
    }

    /**
     * Shows the login panel in a modal dialog and stores whatever was typed as codigo, even if
     * empty, in which case later length checks make most commands return null. The cast expects
     * the panel's first child to be a JPasswordField.
     */
    public void registrarCodigo() {
        JPanel janela = new JanelaLogar();

        JOptionPane.showMessageDialog(null, janela, "Login S@T", JOptionPane.PLAIN_MESSAGE);

        JPasswordField field = (JPasswordField) janela.getComponent(0);

        this.codigo = new String(field.getPassword());
    }

    /**
     * Parses the last reply's return code as an int, giving 0 when none was parsed; a non-numeric
     * code throws NumberFormatException.
     */
    public int getResultado() {
        int valor = 0;
        if ((codigoRetorno != null) && (codigoRetorno.length() > 0)) {
            valor = Integer.parseInt(codigoRetorno);
        }
        return valor;
    }

    public String getMensagem() {
        return mensagem;
    }

    public int getUltimaSessao() {
        return ultimaSessao;
    }

    /**
     * Queries the operational status and discards the reply, then sends a session-number query
     * with fixed numbers and the given code, bypassing codigo.
     */
    public void testeComandoSAT(String codigoAtivacao) {
        consultarEstadoOperacional();
        testaEnvioComando(codigoAtivacao, 900000906, 33117084);
    }

    /**
     * Needs no activation code. Unlike the other commands it resets only resultado, so
     * numeroSessao and codigoRetorno keep their earlier values when the reply has fewer than two
     * fields.
     */
    public String consultarSAT() {
        String resposta = null;
        String[] tokens = null;
        // split takes a regex, so the pipe must be escaped; split also drops trailing empty
        // fields, which lowers tokens.length.
        String delims = "\\|";
        resultado = null;
        try {
            ultimaSessao = getRandom(6);
            resposta = dll.ConsultarSAT(ultimaSessao);
            tokens = resposta.split(delims);
            if (tokens.length >= 2) {
                this.numeroSessao = tokens[0];
                this.codigoRetorno = tokens[1];
                if (tokens.length >= 3) {
                    this.resultado = tokens[2];
                }
            }
        } catch (Exception e) {
        }
        return resultado;
    }

    /**
     * Sends the activation command with senha as the activation code; resultado comes from the
     * sixth field when it is present.
     */
    public String ativarSAT(String cnpj, String senha, int tipoCertificado, int uf) {

        String resposta = null;
        String[] tokens = null;
        String delims = "\\|";
        numeroSessao = null;
        codigoRetorno = null;
        mensagem = null;
        cod = null;
        mensagemSefaz = null;
        resultado = null;
        try {
            ultimaSessao = getRandom(6);
            resposta = dll.AtivarSAT(ultimaSessao, tipoCertificado, senha, cnpj, uf);
            tokens = resposta.split(delims);
            if (tokens.length >= 3) {
                numeroSessao = tokens[0];
                codigoRetorno = tokens[1];
                mensagem = tokens[2];
                if (tokens.length >= 6) {
                    resultado = tokens[5];
                }
                // matches with a literal pattern is an exact comparison. On either code, the
                // password just used becomes codigo for later commands.
                if (codigoRetorno.matches("04000") || codigoRetorno.matches("04006")) {
                    codigo = senha;
                }
            }
        } catch (Exception e) {
        }
        return resultado;
    }

    /**
     * cnpjSH and cnpjContribuinte are trimmed and joined in that order into one string.
     */
    public String associarAssinatura(String cnpjContribuinte, String cnpjSH, String assinaturaAC) {
        String resposta = null;
        String[] tokens = null;
        String delims = "\\|";
        numeroSessao = null;
        codigoRetorno = null;
        mensagem = null;
        cod = null;
        mensagemSefaz = null;
        resultado = null;
        if (codigo.length() < 8) {
            return null;
        }
        try {
            ultimaSessao = getRandom(6);
            resposta = dll.AssociarAssinatura(ultimaSessao, codigo, cnpjSH.trim() + cnpjContribuinte.trim(), assinaturaAC);
            tokens = resposta.split(delims);
            if (tokens.length >= 3) {
                numeroSessao = tokens[0];
                codigoRetorno = tokens[1];
                mensagem = tokens[2];
                // When the third field has four characters or fewer, the fourth is used instead,
                // e.g. reply "1|2|ab|texto" gives "texto". With only three fields tokens[3]
                // throws, the exception is absorbed, and the third field is returned.
                if (mensagem.length() <= 4) {
                    mensagem = tokens[3];
                }
            }
        } catch (Exception e) {
        }
        return mensagem;
    }

    /**
     * Sends the certificate text as a plain String and returns the third reply field.
     */
    public String comunicarCertificado(String xml) {
        String resposta = null;
        String[] tokens = null;
        String delims = "\\|";
        numeroSessao = null;
        codigoRetorno = null;
        mensagem = null;
        cod = null;
        mensagemSefaz = null;
        resultado = null;
        if (codigo.length() < 8) {
            return null;
        }
        try {
            ultimaSessao = getRandom(6);
            resposta = dll.ComunicarCertificadoICPBRASIL(ultimaSessao, codigo, xml);
            tokens = resposta.split(delims);
            if (tokens.length >= 3) {
                numeroSessao = tokens[0];
                codigoRetorno = tokens[1];
                mensagem = tokens[2];
            }
        } catch (Exception e) {
        }
        return mensagem;
    }

    public String enviarDadosVenda(String xml) {
        String resposta = null;
        String[] tokens = null;
        String delims = "\\|";
        numeroSessao = null;
        codigoRetorno = null;
        mensagem = null;
        cod = null;
        mensagemSefaz = null;
        resultado = null;
        if (codigo.length() < 8) {
            return null;
        }
        try {
            ultimaSessao = getRandom(6);
            // The XML goes out as a byte array, which JNA passes without adding a terminator, so a
            // NUL is appended before encoding to UTF-8.
            xml = xml + '\0';
            resposta = dll.EnviarDadosVenda(ultimaSessao, codigo, xml.getBytes("utf-8"));
            tokens = resposta.split(delims);
            if (tokens.length >= 3) {
                numeroSessao = tokens[0];
                codigoRetorno = tokens[1];
                // Here the message is the fourth field. The dialog below indexes up to the sixth,
                // so a shorter reply throws, is absorbed, and returns null with only the fields
                // set before the failing index.
                mensagem = tokens[3];
                JOptionPane.showMessageDialog(null, tokens[0] + "|" + tokens[1] + "|" + tokens[2] + "|" + tokens[3] + "|" + tokens[4] + "|" + tokens[5] + "|");
                if (tokens.length >= 7) {
                    // The seventh field is Base64 and decodes to UTF-8 text, which is returned as
                    // the result.
                    resultado = new String(Base64.decode(tokens[6]), "UTF-8");
                }
            }
        } catch (Exception e) {
        }
        return resultado;
    }

    /**
     * Same flow as enviarDadosVenda, with chave passed before the NUL-terminated UTF-8 XML.
     */
    public String cancelarUltimaVenda(String xml, String chave) {
        String resposta = null;
        String[] tokens = null;
        String delims = "\\|";
        numeroSessao = null;
        codigoRetorno = null;
        mensagem = null;
        cod = null;
        mensagemSefaz = null;
        resultado = null;
        if (codigo.length() < 8) {
            return null;
        }
        try {
            ultimaSessao = getRandom(6);
            xml = xml + '\0';
            resposta = dll.CancelarUltimaVenda(ultimaSessao, codigo, chave, xml.getBytes("utf-8"));
            tokens = resposta.split(delims);
            if (tokens.length >= 3) {
                numeroSessao = tokens[0];
                codigoRetorno = tokens[1];
                mensagem = tokens[3];
                JOptionPane.showMessageDialog(null, tokens[0] + "|" + tokens[1] + "|" + tokens[2] + "|" + tokens[3] + "|" + tokens[4] + "|" + tokens[5] + "|");
                if (tokens.length >= 7) {
                    resultado = new String(Base64.decode(tokens[6]), "UTF-8");
                }
            }
        } catch (Exception e) {
        }
        return resultado;
    }

    /**
     * Needs only the activation code; returns the third reply field.
     */
    public String atualizarSAT() {
        String resposta = null;
        String[] tokens = null;
        String delims = "\\|";
        numeroSessao = null;
        codigoRetorno = null;
        mensagem = null;
        cod = null;
        mensagemSefaz = null;
        resultado = null;
        if (codigo.length() < 8) {
            return null;
        }
        try {
            ultimaSessao = getRandom(6);
            resposta = dll.AtualizarSoftwareSAT(ultimaSessao, codigo);
            tokens = resposta.split(delims);
            if (tokens.length >= 3) {
                numeroSessao = tokens[0];
                codigoRetorno = tokens[1];
                mensagem = tokens[2];
            }
        } catch (Exception e) {
        }
        return mensagem;
    }

    /**
     * Same request and reply handling as atualizarSAT.
     */
    public String bloqueiaSAT() {
        String resposta = null;
        String[] tokens = null;
        String delims = "\\|";
        numeroSessao = null;
        codigoRetorno = null;
        mensagem = null;
        cod = null;
        mensagemSefaz = null;
        resultado = null;
        if (codigo.length() < 8) {
            return null;
        }
        try {
            ultimaSessao = getRandom(6);
            resposta = dll.BloquearSAT(ultimaSessao, codigo);
            tokens = resposta.split(delims);
            if (tokens.length >= 3) {
                numeroSessao = tokens[0];
                codigoRetorno = tokens[1];
                mensagem = tokens[2];
            }
        } catch (Exception e) {
        }
        return mensagem;
    }

    /**
     * Same request and reply handling as atualizarSAT.
     */
    public String desbloqueiaSAT() {
        String resposta = null;
        String[] tokens = null;
        String delims = "\\|";
        numeroSessao = null;
        codigoRetorno = null;
        mensagem = null;
        cod = null;
        mensagemSefaz = null;
        resultado = null;
        if (codigo.length() < 8) {
            return null;
        }
        try {
            ultimaSessao = getRandom(6);
            resposta = dll.DesbloquearSAT(ultimaSessao, codigo);
            tokens = resposta.split(delims);
            if (tokens.length >= 3) {
                numeroSessao = tokens[0];
                codigoRetorno = tokens[1];
                mensagem = tokens[2];
            }
        } catch (Exception e) {
        }
        return mensagem;
    }

    public String configuraRede(String xml) {
        String resposta = null;
        String[] tokens = null;
        String delims = "\\|";
        numeroSessao = null;
        codigoRetorno = null;
        mensagem = null;
        cod = null;
        mensagemSefaz = null;
        resultado = null;
        // Unlike most commands, a short codigo is permanently replaced by eight zeros and the
        // command still runs.
        if (codigo.length() < 8) {
            codigo = "00000000";
        }
        try {
            ultimaSessao = getRandom(6);
            resposta = dll.ConfigurarInterfaceDeRede(ultimaSessao, codigo, xml);
            tokens = resposta.split(delims);
            if (tokens.length >= 3) {
                numeroSessao = tokens[0];
                codigoRetorno = tokens[1];
                mensagem = tokens[2];

            }
        } catch (Exception e) {
        }
        return mensagem;
    }

    /**
     * Returns the sixth reply field decoded from Base64 as UTF-8, or null if it is absent.
     */
    public String testeFimaFim(String xml) {
        String resposta = null;
        String[] tokens = null;
        String delims = "\\|";
        numeroSessao = null;
        codigoRetorno = null;
        mensagem = null;
        cod = null;
        mensagemSefaz = null;
        resultado = null;
        if (codigo.length() < 8) {
            return null;
        }
        try {
            ultimaSessao = getRandom(6);
            xml = xml + '\0';
            resposta = dll.TesteFimAFim(ultimaSessao, codigo, xml.getBytes("utf-8"));
            tokens = resposta.split(delims);
            if (tokens.length >= 3) {
                numeroSessao = tokens[0];
                codigoRetorno = tokens[1];
                mensagem = tokens[2];
                if (tokens.length >= 6) {
                    resultado = new String(Base64.decode(tokens[5]), "UTF-8");
                }
            }
        } catch (Exception e) {
        }
        return resultado;
    }

    /**
     * opcao 1 sends the current codigo as the code, and any other opcao sends emergencia. An empty
     * code returns a message without calling the library, and a null emergencia throws here,
     * outside the try.
     */
    public String alteraCodigo(int opcao, String emergencia, String novoCodigo, String confirmaCodigo) {
        String resposta = null;
        String[] tokens = null;
        String delims = "\\|";
        numeroSessao = null;
        codigoRetorno = null;
        mensagem = null;
        cod = null;
        mensagemSefaz = null;
        resultado = null;
        if (opcao == 1) {
            emergencia = codigo;
        }
        if (emergencia.length() < 1) {
            return "Código informado inválido";
        }
        try {
            ultimaSessao = getRandom(6);
            resposta = dll.TrocarCodigoDeAtivacao(ultimaSessao, emergencia, opcao, novoCodigo, confirmaCodigo);
            tokens = resposta.split(delims);
            if (tokens.length >= 3) {
                numeroSessao = tokens[0];
                codigoRetorno = tokens[1];
                mensagem = tokens[2];
            }
            // getResultado reads the code parsed just above; on 18000, novoCodigo becomes codigo.
            // A non-numeric code throws NumberFormatException, which is absorbed below.
            if (getResultado() == 18000) {
                codigo = novoCodigo;
            }
        } catch (Exception e) {
        }
        return mensagem;
    }

    public String extrairLog() {
        String resposta = null;
        String[] tokens = null;
        String delims = "\\|";
        numeroSessao = null;
        codigoRetorno = null;
        mensagem = null;
        cod = null;
        mensagemSefaz = null;
        resultado = null;

        // As in configuraRede, a short codigo is reset to eight zeros before the call.
        if (codigo.length() < 8) {
            codigo = "00000000";
        }
        try {
            ultimaSessao = getRandom(6);
            resposta = dll.ExtrairLogs(ultimaSessao, codigo);
            tokens = resposta.split(delims);
            if (tokens.length >= 3) {
                numeroSessao = tokens[0];
                codigoRetorno = tokens[1];
                mensagem = tokens[2];
                // A full reply carries the Base64 log in the sixth field, decoded as UTF-8; a
                // shorter reply returns the message itself.
                if (tokens.length >= 6) {
                    cod = tokens[3];
                    mensagemSefaz = tokens[4];
                    resultado = new String(Base64.decode(tokens[5]), "UTF-8");
                } else {
                    resultado = mensagem;
                }
            }
        } catch (Exception e) {
        }
        return resultado;
    }

    public String consultarEstadoOperacional() {
        String resposta = null;
        String[] tokens = null;
        String delims = "\\|";
        numeroSessao = null;
        codigoRetorno = null;
        mensagem = null;
        cod = null;
        mensagemSefaz = null;
        resultado = null;

        // Here a short codigo is reset to eight zeros, but the call is skipped and null returned.
        if (codigo.length() < 8) {
            codigo = "00000000";
            return null;
        }
        try {
            ultimaSessao = getRandom(6);
            resposta = dll.ConsultarStatusOperacional(ultimaSessao, codigo);
            tokens = resposta.split(delims);
            // Fields are assigned by position without a length check. A shorter reply stops at the
            // first missing index and keeps the fields already set, and the raw reply is returned
            // either way.
            numeroSessao = tokens[0];
            codigoRetorno = tokens[1];
            mensagem = tokens[2];
            cod = tokens[3];
            mensagemSefaz = tokens[4];
            resultado = tokens[5];
        } catch (Exception e) {
        }
        return resposta;
    }

    /**
     * Asks about the given earlier session number under a fresh random one and returns the raw
     * reply unparsed.
     */
    public String consultarNumeroSessao(int numeroSessao) {
        resultado = null;
        tempoResposta = 0L;
        if (codigo.length() < 8) {
            return null;
        }
        // Time is measured around the native call only and stored only on success. On an exception
        // null is returned and tempoResposta stays 0.
        long inicio = Calendar.getInstance().getTimeInMillis();
        try {
            resultado = dll.ConsultarNumeroSessao(getRandom(6), codigo, numeroSessao);
        } catch (Exception e) {
            return null;
        }
        tempoResposta = Calendar.getInstance().getTimeInMillis() - inicio;
        return resultado;
    }

    /**
     * Sends the caller's session number and code directly, with no length check or try block, so
     * failures reach the caller; the reply is stored in resultado.
     */
    public String testaEnvioComando(String codigoAtivacao, int sessao, int numeroSessao) {
        resultado = dll.ConsultarNumeroSessao(sessao, codigoAtivacao, numeroSessao);
        return resultado;
    }

    /**
     * Draws a number with exactly tamanho digits: max is 10^tamanho, and draws below max/10 are
     * retried. For 6, max is 1000000 and the result lies in 100000..999999, so about one draw in
     * ten recurses.
     */
    public static int getRandom(int tamanho) {
        int max = 1;
        for (int i = 0; i < tamanho; i++) {
            max = max * 10;
        }
        int resultado = new Random().nextInt(max);
        if (resultado >= (max / 10)) {
            return resultado;
        }
        return getRandom(tamanho);
    }

    public long getTempoResposta() {
        return tempoResposta;
    }
}
