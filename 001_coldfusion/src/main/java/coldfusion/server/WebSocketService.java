package coldfusion.server;

import javax.servlet.ServletContext;

public interface WebSocketService extends Service {
	
	int getPort();
	
	/**
	 * Kept separate from getPort, and set through its own setter.
	 */
	int getFlashPolicyPort();
	
	void setFlashPolicyPort(int flashPolicyPort);
	
	int getSocketTimeOut();
	
	int getMaxFrameSize();
	
	ServletContext getServletContext();
	
	void setPort(int port);

	void setSocketTimeOut(int socketTimeOut);
	
	void setMaxFrameSize(int maxFrameSize);
	
	/**
     * @return True if Flash Fallback is enabled, else false.
     */
	boolean isFlashFallBackEnabled();
	
	/**
	 *  Whether to enable Flash Fallback.
	 *  
	 * @param flashFallbackEnabled True if Flash Fallback is enabled, else false.
	 */
	void setFlashFallBackEnabled(boolean flashFallbackEnabled);
	
	/**
	 * Whether WebSocket Server is running post service start
	 * @return True if server is running, else false.
	 */
	boolean isWebSocketServerRunning();
	
	/**
     * @return True if webSocket Service is enabled, else false.
     */
	boolean isWebSocketServiceEnabled();
	
	/**
	 * Whether to enable the WebSocket Service
	 * 
	 * @param webSocketServiceEnabled True if WebSocket Service is enabled, else false.
	 */
	void setWebSocketServiceEnabled(boolean webSocketServiceEnabled);
	
	/**
	 * Interface fields are implicitly public static final, so implementers and callers share this
	 * one value.
	 */
	static final int DEFAULT_FLASH_PORT = 1243;
}
