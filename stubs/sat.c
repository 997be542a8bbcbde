/*
 * Stand-in for the SAT CF-e device's native library (libSAT.so), for builds and tests on a machine
 * with no SAT device. It is not the device maker's library: it exports the functions of
 * melnelio.FuncoesSAT and computes each answer from its arguments and from its own state, which
 * lives in the loaded library for as long as the process runs.
 *
 * Initial activation code: "00000000". Emergency code (TrocarCodigoDeAtivacao, option 2):
 * "99999999". Serial number: 900004019.
 */
#define _GNU_SOURCE
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define CODIGO_EMERGENCIA "99999999"
#define NUMERO_SERIE "900004019"

static char codigoAtivacao[128] = "00000000";
static char cnpjContribuinte[15] = "";
static int ufContribuinte = 0;
static int ativado = 0;
static int bloqueado = 0;
static char tipoLan[64] = "";
static int numeroCFe = 0;
static char ultimaVenda[48] = "";
static char ultimoCFe[48] = "";
static char *registro = NULL;
static size_t tamanhoRegistro = 0;

typedef struct {
    int sessao;
    char *resposta;
} Sessao;

static Sessao *sessoes = NULL;
static int totalSessoes = 0;

static void agora(const char *formato, char *destino, size_t tamanho) {
    time_t t = time(NULL);
    strftime(destino, tamanho, formato, localtime(&t));
}

/* Keeps the answer under its session and logs it; the pointer stays valid after the call. */
static const char *guarda(int sessao, const char *funcao, char *resposta) {
    char *linha, hora[16];
    sessoes = realloc(sessoes, (totalSessoes + 1) * sizeof(Sessao));
    sessoes[totalSessoes].sessao = sessao;
    sessoes[totalSessoes].resposta = resposta;
    totalSessoes++;
    agora("%Y%m%d%H%M%S", hora, sizeof(hora));
    if (asprintf(&linha, "%s %d %s %.5s\n", hora, sessao, funcao, strchr(resposta, '|') + 1) >= 0) {
        registro = realloc(registro, tamanhoRegistro + strlen(linha) + 1);
        strcpy(registro + tamanhoRegistro, linha);
        tamanhoRegistro += strlen(linha);
        free(linha);
    }
    return resposta;
}

/* Answers "sessao|" followed by the formatted fields. */
static const char *responde(int sessao, const char *funcao, const char *formato, ...) {
    char *corpo, *resposta;
    va_list args;
    va_start(args, formato);
    if (vasprintf(&corpo, formato, args) < 0) {
        corpo = NULL;
    }
    va_end(args);
    if (corpo == NULL || asprintf(&resposta, "%d|%s", sessao, corpo) < 0) {
        return "";
    }
    free(corpo);
    return guarda(sessao, funcao, resposta);
}

static char *base64(const char *dados) {
    static const char tabela[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t tamanho = strlen(dados), i, j = 0;
    char *saida = malloc(4 * ((tamanho + 2) / 3) + 1);
    for (i = 0; i < tamanho; i += 3) {
        unsigned long bloco = (unsigned char) dados[i] << 16;
        if (i + 1 < tamanho) bloco |= (unsigned char) dados[i + 1] << 8;
        if (i + 2 < tamanho) bloco |= (unsigned char) dados[i + 2];
        saida[j++] = tabela[(bloco >> 18) & 63];
        saida[j++] = tabela[(bloco >> 12) & 63];
        saida[j++] = i + 1 < tamanho ? tabela[(bloco >> 6) & 63] : '=';
        saida[j++] = i + 2 < tamanho ? tabela[bloco & 63] : '=';
    }
    saida[j] = '\0';
    return saida;
}

static int codigoValido(const char *codigo) {
    return codigo != NULL && strcmp(codigo, codigoAtivacao) == 0;
}

/* CF-e key: cUF, AAMM, CNPJ, model 59, serial number, CF-e number, code, check digit (mod 11). */
static void geraChave(int numero, int codigoNumerico, char *chave) {
    char aamm[8];
    int soma = 0, peso = 2, resto, i;
    agora("%y%m", aamm, sizeof(aamm));
    sprintf(chave, "%02d%s%s59%s%06d%06d", ufContribuinte, aamm, cnpjContribuinte, NUMERO_SERIE,
            numero, codigoNumerico);
    for (i = 42; i >= 0; i--) {
        soma += (chave[i] - '0') * peso;
        peso = peso == 9 ? 2 : peso + 1;
    }
    resto = soma % 11;
    sprintf(chave + 43, "%d", resto < 2 ? 0 : 11 - resto);
}

/* The XML received, with Id="CFe<chave>" in the infCFe element, in Base64. */
static char *cfeBase64(const char *xml, const char *chave) {
    const char *infCFe = strstr(xml, "<infCFe");
    char *cfe, *codificado;
    if (infCFe == NULL) {
        return base64(xml);
    }
    infCFe += strlen("<infCFe");
    if (asprintf(&cfe, "%.*s Id=\"CFe%s\"%s", (int) (infCFe - xml), xml, chave, infCFe) < 0) {
        return base64(xml);
    }
    codificado = base64(cfe);
    free(cfe);
    return codificado;
}

/* Checks a sale for EnviarDadosVenda and TesteFimAFim; NULL when it may be emitted. */
static const char *erroVenda(const char *dados, const char **codigo) {
    if (!ativado) {
        *codigo = "002";
        return "SAT ainda não ativado";
    }
    if (bloqueado) {
        *codigo = "006";
        return "SAT bloqueado pelo contribuinte";
    }
    if (dados == NULL || strstr(dados, "<CFe") == NULL || strstr(dados, "<infCFe") == NULL) {
        *codigo = "010";
        return "Erro de validação do conteúdo.";
    }
    return NULL;
}

const char *ConsultarSAT(int numeroSessao) {
    return responde(numeroSessao, "ConsultarSAT", "08000|SAT em operação||");
}

const char *AtivarSAT(int numeroSessao, int subComando, const char *codigo, const char *cnpj, int cUF) {
    char *csr, *texto, *resposta;
    if (ativado) {
        return responde(numeroSessao, "AtivarSAT", "04003|SAT já ativado||");
    }
    if (codigo == NULL || strlen(codigo) < 8 || strlen(codigo) >= sizeof(codigoAtivacao)) {
        return responde(numeroSessao, "AtivarSAT", "04001|Código de ativação inválido||");
    }
    if (cnpj == NULL || strlen(cnpj) != 14 || strspn(cnpj, "0123456789") != 14) {
        return responde(numeroSessao, "AtivarSAT", "04002|SEFAZ não reconhece este SAT (CNPJ inválido)||");
    }
    strcpy(codigoAtivacao, codigo);
    strcpy(cnpjContribuinte, cnpj);
    ufContribuinte = cUF;
    if (subComando != 2) {
        ativado = 1;
        return responde(numeroSessao, "AtivarSAT", "04000|Ativado corretamente||");
    }
    if (asprintf(&texto, "CSR SAT %s CNPJ %s UF %02d", NUMERO_SERIE, cnpj, cUF) < 0) {
        return responde(numeroSessao, "AtivarSAT", "04007|Erro na criação do CSR ICP-BRASIL||");
    }
    csr = base64(texto);
    resposta = (char *) responde(numeroSessao, "AtivarSAT", "04006|CSR ICP-BRASIL criado com sucesso|||%s", csr);
    free(texto);
    free(csr);
    return resposta;
}

const char *ComunicarCertificadoICPBRASIL(int numeroSessao, const char *codigo, const char *certificado) {
    if (!codigoValido(codigo)) {
        return responde(numeroSessao, "ComunicarCertificadoICPBRASIL", "05001|Código de ativação inválido||");
    }
    if (certificado == NULL || certificado[0] == '\0') {
        return responde(numeroSessao, "ComunicarCertificadoICPBRASIL", "05002|Certificado inválido||");
    }
    ativado = 1;
    return responde(numeroSessao, "ComunicarCertificadoICPBRASIL", "05000|Certificado transmitido com sucesso||");
}

/* Numbers a new CF-e, gives it a key and answers "mensagem|||CFeBase64|timeStamp|chaveConsulta|||". */
static const char *emite(int numeroSessao, const char *funcao, const char *mensagem, const char *dados, char *chave) {
    const char *resposta;
    char hora[16], *cfe;
    numeroCFe++;
    geraChave(numeroCFe, numeroSessao % 1000000, chave);
    strcpy(ultimoCFe, chave);
    agora("%Y%m%d%H%M%S", hora, sizeof(hora));
    cfe = cfeBase64(dados, chave);
    resposta = responde(numeroSessao, funcao, "%s|||%s|%s|CFe%s|||", mensagem, cfe, hora, chave);
    free(cfe);
    return resposta;
}

const char *EnviarDadosVenda(int numeroSessao, const char *codigo, const char *dados) {
    const char *erro, *sufixo;
    if (!codigoValido(codigo)) {
        return responde(numeroSessao, "EnviarDadosVenda", "06001|0000|Código de ativação inválido||");
    }
    if ((erro = erroVenda(dados, &sufixo)) != NULL) {
        return responde(numeroSessao, "EnviarDadosVenda", "06%s|0000|%s||", sufixo, erro);
    }
    return emite(numeroSessao, "EnviarDadosVenda", "06000|0000|Emitido com sucesso + conteúdo notas.", dados,
                 ultimaVenda);
}

const char *CancelarUltimaVenda(int numeroSessao, const char *codigo, const char *chave, const char *dados) {
    char novaChave[48];
    if (!codigoValido(codigo)) {
        return responde(numeroSessao, "CancelarUltimaVenda", "07001|0000|Código de ativação inválido||");
    }
    if (chave == NULL || ultimaVenda[0] == '\0' || strncmp(chave, "CFe", 3) != 0
            || strcmp(chave + 3, ultimaVenda) != 0) {
        return responde(numeroSessao, "CancelarUltimaVenda", "07007|0000|Chave não é a da última venda||");
    }
    ultimaVenda[0] = '\0';
    return emite(numeroSessao, "CancelarUltimaVenda",
                 "07000|0000|Cupom cancelado com sucesso + conteúdo CF-e-SAT cancelado.", dados ? dados : "", novaChave);
}

const char *TesteFimAFim(int numeroSessao, const char *codigo, const char *dados) {
    const char *erro, *sufixo, *resposta;
    char chave[48], hora[16], *cfe;
    if (!codigoValido(codigo)) {
        return responde(numeroSessao, "TesteFimAFim", "09001|Código de ativação inválido||");
    }
    if ((erro = erroVenda(dados, &sufixo)) != NULL) {
        return responde(numeroSessao, "TesteFimAFim", "09%s|%s||", sufixo, erro);
    }
    geraChave(numeroCFe + 1, numeroSessao % 1000000, chave);
    agora("%Y%m%d%H%M%S", hora, sizeof(hora));
    cfe = cfeBase64(dados, chave);
    resposta = responde(numeroSessao, "TesteFimAFim", "09000|Emitido com sucesso|||%s|%s|%06d|CFe%s",
                        cfe, hora, numeroCFe + 1, chave);
    free(cfe);
    return resposta;
}

const char *ConsultarStatusOperacional(int numeroSessao, const char *codigo) {
    char hora[16];
    if (!codigoValido(codigo)) {
        return responde(numeroSessao, "ConsultarStatusOperacional", "10001|Código de ativação inválido||");
    }
    agora("%Y%m%d%H%M%S", hora, sizeof(hora));
    /* NSERIE|TIPO_LAN|LAN_IP|LAN_MAC|LAN_MASK|LAN_GW|LAN_DNS_1|LAN_DNS_2|STATUS_LAN|NIVEL_BATERIA|
       MT_TOTAL|MT_USADA|DH_ATUAL|VER_SB|VER_LAYOUT|ULTIMO_CF_E_SAT|LISTA_INICIAL|LISTA_FINAL|DH_CFe|
       DH_ULTIMA|CERT_EMISSAO|CERT_VENCIMENTO|ESTADO_OPERACAO */
    return responde(numeroSessao, "ConsultarStatusOperacional",
                    "10000|Resposta com Sucesso.|||%s|%s|||||||||||%s|||%s%s|||||||%d", NUMERO_SERIE, tipoLan,
                    hora, ultimoCFe[0] ? "CFe" : "", ultimoCFe, bloqueado ? 2 : 0);
}

const char *ConsultarNumeroSessao(int numeroSessao, const char *codigo, int cNumeroDeSessao) {
    int i;
    if (!codigoValido(codigo)) {
        return responde(numeroSessao, "ConsultarNumeroSessao", "11001|Código de ativação inválido||");
    }
    for (i = totalSessoes - 1; i >= 0; i--) {
        if (sessoes[i].sessao == cNumeroDeSessao) {
            return guarda(numeroSessao, "ConsultarNumeroSessao", strdup(sessoes[i].resposta));
        }
    }
    return responde(numeroSessao, "ConsultarNumeroSessao", "11003|Sessão não existe||");
}

const char *ConfigurarInterfaceDeRede(int numeroSessao, const char *codigo, const char *dados) {
    const char *inicio = dados ? strstr(dados, "<tipoLan>") : NULL, *fim;
    if (!codigoValido(codigo)) {
        return responde(numeroSessao, "ConfigurarInterfaceDeRede", "12001|Código de ativação inválido||");
    }
    fim = inicio ? strstr(inicio, "</tipoLan>") : NULL;
    inicio = inicio ? inicio + strlen("<tipoLan>") : NULL;
    if (fim == NULL || fim == inicio || (size_t) (fim - inicio) >= sizeof(tipoLan)) {
        return responde(numeroSessao, "ConfigurarInterfaceDeRede", "12002|Dados fora do padrão a ser informado||");
    }
    sprintf(tipoLan, "%.*s", (int) (fim - inicio), inicio);
    return responde(numeroSessao, "ConfigurarInterfaceDeRede", "12000|Rede Configurada com Sucesso||");
}

const char *AssociarAssinatura(int numeroSessao, const char *codigo, const char *cnpjs, const char *assinaturaCnpjs) {
    if (!codigoValido(codigo)) {
        return responde(numeroSessao, "AssociarAssinatura", "13001|Código de ativação inválido||");
    }
    if (cnpjs == NULL || strlen(cnpjs) != 28 || strspn(cnpjs, "0123456789") != 28
            || strcmp(cnpjs + 14, cnpjContribuinte) != 0) {
        return responde(numeroSessao, "AssociarAssinatura", "13004|0000|CNPJ do contribuinte diverge do cadastrado||");
    }
    if (assinaturaCnpjs == NULL || assinaturaCnpjs[0] == '\0') {
        return responde(numeroSessao, "AssociarAssinatura", "13003|0000|Assinatura fora do padrão informado||");
    }
    return responde(numeroSessao, "AssociarAssinatura", "13000|0000|Assinatura do AC Registrada||");
}

const char *AtualizarSoftwareSAT(int numeroSessao, const char *codigo) {
    if (!codigoValido(codigo)) {
        return responde(numeroSessao, "AtualizarSoftwareSAT", "14001|Código de ativação inválido||");
    }
    return responde(numeroSessao, "AtualizarSoftwareSAT", "14000|Software Atualizado com Sucesso||");
}

const char *ExtrairLogs(int numeroSessao, const char *codigo) {
    const char *resposta;
    char *log;
    if (!codigoValido(codigo)) {
        return responde(numeroSessao, "ExtrairLogs", "15001|Código de ativação inválido||");
    }
    log = base64(registro ? registro : "");
    resposta = responde(numeroSessao, "ExtrairLogs", "15000|Transferência completa|||%s", log);
    free(log);
    return resposta;
}

const char *BloquearSAT(int numeroSessao, const char *codigo) {
    if (!codigoValido(codigo)) {
        return responde(numeroSessao, "BloquearSAT", "16001|Código de ativação inválido||");
    }
    bloqueado = 1;
    return responde(numeroSessao, "BloquearSAT", "16000|Equipamento SAT bloqueado com sucesso.||");
}

const char *DesbloquearSAT(int numeroSessao, const char *codigo) {
    if (!codigoValido(codigo)) {
        return responde(numeroSessao, "DesbloquearSAT", "17001|Código de ativação inválido||");
    }
    bloqueado = 0;
    return responde(numeroSessao, "DesbloquearSAT", "17000|Equipamento SAT desbloqueado com sucesso.||");
}

const char *TrocarCodigoDeAtivacao(int numeroSessao, const char *codigo, int opcao, const char *novoCodigo,
                                   const char *confNovoCodigo) {
    const char *esperado = opcao == 1 ? codigoAtivacao : opcao == 2 ? CODIGO_EMERGENCIA : NULL;
    if (esperado == NULL || codigo == NULL || strcmp(codigo, esperado) != 0) {
        return responde(numeroSessao, "TrocarCodigoDeAtivacao", "18001|Código de ativação inválido||");
    }
    if (novoCodigo == NULL || confNovoCodigo == NULL || strcmp(novoCodigo, confNovoCodigo) != 0
            || strlen(novoCodigo) < 8 || strlen(novoCodigo) >= sizeof(codigoAtivacao)) {
        return responde(numeroSessao, "TrocarCodigoDeAtivacao", "18002|Código de ativação ou confirmação inválidos||");
    }
    strcpy(codigoAtivacao, novoCodigo);
    return responde(numeroSessao, "TrocarCodigoDeAtivacao", "18000|Código de ativação alterado com sucesso.||");
}
