/*
 * Spring bean holding the settings of one operation. It is filled by setter injection from the XML
 * context that BeanLocator loads, and kept in Configuration's map under the root element of that
 * operation's requests. Each field has a plain getter and setter, and each setter's name fixes the
 * property name the XML must use, so renaming a setter breaks the context. Nothing here checks a
 * value or supplies a default.
 */
package com.norvimex.webServices.client;

/**
 * How one operation calls its web service: SOAP, REST or MQ.
 */
public class WebServiceConfiguration {

	private String wsType;
	private String endPoint;
	private String action;
	/**
	 * An Integer, so it stays null when the XML leaves it out, and unboxing it to int then throws
	 * NullPointerException.
	 */
	private Integer timeout;
	private String user;
	private String pass;
	/**
	 * A Boolean, like agentMsg, so it has three states: true, false, and null when unset.
	 */
	private Boolean connectionSSL;
	/**
	 * The builder and the translator are separate properties. XslWebServiceTranslator implements
	 * both interfaces, so one bean of that class can be wired to each.
	 */
	private IWSRequestBuilder requestBuilder;
	private IWSResponseTranslator responseTranslator;
	private String keyStore;
	private String trustStore;
	private String password;
	private String method;
	private String requestType;
	private String apiKey;
	/**
	 * Kept apart from user and pass; nothing in this class derives one from the other.
	 */
	private String basicAuthenticationKey;
	private String bearerAuthenticationKey;
	private String marketplaceId;
	private String requestBodyType;
	/**
	 * The XML property name is useTlsv, with the trailing v.
	 */
	private String useTlsv;
	/**
	 * A primitive int, as is portMq, so an unset value reads as 0 and never as null.
	 */
	private int retryTimeOut;
	private String hostList;
	private Boolean agentMsg;
	/**
	 * The MQ settings are separate from the HTTP ones. InvoicingFacadeTest expects an MQ operation
	 * without a queue manager to answer ERROR DE SISTEMA.
	 */
	private String hostMq;
	private int portMq;
	private String channelMq;
	private String userMq;
	private String passMq;
	private String queueNameMq;
	private String queueManagerMq;

	public String getWsType() {
		return wsType;
	}

	public void setWsType(String wsType) {
		this.wsType = wsType;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	/**
	 * Returns null, not false, when connectionSSL was never set.
	 */
	public Boolean getConnectionSSL() {
		return connectionSSL;
	}

	public void setConnectionSSL(Boolean connectionSSL) {
		this.connectionSSL = connectionSSL;
	}

	public IWSRequestBuilder getRequestBuilder() {
		return requestBuilder;
	}

	public void setRequestBuilder(IWSRequestBuilder requestBuilder) {
		this.requestBuilder = requestBuilder;
	}

	public IWSResponseTranslator getResponseTranslator() {
		return responseTranslator;
	}

	public void setResponseTranslator(IWSResponseTranslator responseTranslator) {
		this.responseTranslator = responseTranslator;
	}

	public String getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
	}

	public String getTrustStore() {
		return trustStore;
	}

	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getBasicAuthenticationKey() {
		return basicAuthenticationKey;
	}

	public void setBasicAuthenticationKey(String basicAuthenticationKey) {
		this.basicAuthenticationKey = basicAuthenticationKey;
	}

	public String getBearerAuthenticationKey() {
		return bearerAuthenticationKey;
	}

	public void setBearerAuthenticationKey(String bearerAuthenticationKey) {
		this.bearerAuthenticationKey = bearerAuthenticationKey;
	}

	public String getMarketplaceId() {
		return marketplaceId;
	}

	public void setMarketplaceId(String marketplaceId) {
		this.marketplaceId = marketplaceId;
	}

	public String getRequestBodyType() {
		return requestBodyType;
	}

	public void setRequestBodyType(String requestBodyType) {
		this.requestBodyType = requestBodyType;
	}

	public String getUseTlsv() {
		return useTlsv;
	}

	public void setUseTlsv(String useTlsv) {
		this.useTlsv = useTlsv;
	}

	public int getRetryTimeOut() {
		return retryTimeOut;
	}

	public void setRetryTimeOut(int retryTimeOut) {
		this.retryTimeOut = retryTimeOut;
	}

	public String getHostList() {
		return hostList;
	}

	public void setHostList(String hostList) {
		this.hostList = hostList;
	}

	public Boolean getAgentMsg() {
		return agentMsg;
	}

	public void setAgentMsg(Boolean agentMsg) {
		this.agentMsg = agentMsg;
	}

	public String getHostMq() {
		return hostMq;
	}

	public void setHostMq(String hostMq) {
		this.hostMq = hostMq;
	}

	public int getPortMq() {
		return portMq;
	}

	public void setPortMq(int portMq) {
		this.portMq = portMq;
	}

	public String getChannelMq() {
		return channelMq;
	}

	public void setChannelMq(String channelMq) {
		this.channelMq = channelMq;
	}

	public String getUserMq() {
		return userMq;
	}

	public void setUserMq(String userMq) {
		this.userMq = userMq;
	}

	public String getPassMq() {
		return passMq;
	}

	public void setPassMq(String passMq) {
		this.passMq = passMq;
	}

	public String getQueueNameMq() {
		return queueNameMq;
	}

	public void setQueueNameMq(String queueNameMq) {
		this.queueNameMq = queueNameMq;
	}

	public String getQueueManagerMq() {
		return queueManagerMq;
	}

	public void setQueueManagerMq(String queueManagerMq) {
		this.queueManagerMq = queueManagerMq;
	}
}
