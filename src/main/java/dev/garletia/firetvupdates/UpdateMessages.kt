/*
 * Maps each UpdateError to a Portuguese message for the user. The when expression covers the whole
 * enum, so adding a constant without a branch fails to compile.
 */
package dev.garletia.firetvupdates

object UpdateMessages {
    fun error(error: UpdateError): String = when (error) {
        // Shown when the manifest request returns 404.
        UpdateError.UNAVAILABLE ->
            "Atualizações ainda não estão disponíveis neste endereço. Tente novamente mais tarde."
        UpdateError.NETWORK ->
            "Não foi possível conectar. Confira a conexão e tente novamente."
        UpdateError.TLS ->
            "A conexão HTTPS não pôde ser validada. Nenhum arquivo será instalado."
        UpdateError.INVALID_MANIFEST ->
            "A resposta de atualização é inválida. Tente novamente mais tarde."
        UpdateError.INCOMPATIBLE ->
            "Esta versão não é compatível com o sistema ou com a versão instalada."
        // Also covers the download running past its time budget.
        UpdateError.DOWNLOAD_INTERRUPTED ->
            "O download foi interrompido. Verifique e baixe novamente."
        UpdateError.SIZE ->
            "O tamanho do arquivo não confere. A instalação foi bloqueada."
        UpdateError.HASH ->
            "A integridade do arquivo não confere. A instalação foi bloqueada."
        UpdateError.SIGNER ->
            "A assinatura não corresponde ao Nimbus Stream instalado. Instalação bloqueada."
        // These three reasons share one text, which says the APK does not match the approved
        // update and that installation is blocked.
        UpdateError.PACKAGE,
        UpdateError.VERSION,
        UpdateError.INVALID_APK ->
            "O APK não corresponde à atualização aprovada. Instalação bloqueada."
        UpdateError.STORAGE ->
            "Não foi possível usar o armazenamento privado. Confira o espaço e tente novamente."
        // Tells the user they can try again.
        UpdateError.CANCELLED ->
            "Download cancelado. Você pode tentar novamente."
        // Says the installer could not be opened and that no protection was changed.
        UpdateError.INSTALLER ->
            "Não foi possível abrir a instalação oficial. Nenhuma proteção foi alterada."
    }
}
