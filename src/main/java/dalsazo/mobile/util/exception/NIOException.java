/*
 * Checked exception for network failures, paired with three ready Portuguese user messages for a
 * timeout, no network, and a general I/O error. Its constructors take a message, with or without a
 * cause.
 */
package dalsazo.mobile.util.exception;

public class NIOException extends Exception {
  private static final long serialVersionUID = -7202306378621787731L;
  public static final String MSG_CONNECTION_TIMEOUT = "Não foi possível se conectar ao servidor. Sua conexão à internet pode estar lenta.";
  public static final String MSG_NETWORK_NOT_AVAILABLE = "Conexão a internet não disponível no momento. Por favor, conecte-se a uma rede.";
  public static final String MSG_GENERAL_IO = "Erro ao se comunicar com o servidor. Por favor, certifique-se de que o domínio (ou a url) foi digitado corretamente.";

  public NIOException(String detailMessage) {
        super(detailMessage);
    }

  /**
   * Keeps the underlying exception as the cause, so its stack trace stays attached.
   */
  public NIOException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}
}
