package dalsazo.mobile.util.services;

/*DO NOT CHANGE APP NAME WITH NO REASON, BECAUSE THEY ARE PASSED BY BACK END FOR AUTHORIZATION POURPOSE*/
public enum AvailableApps {
  SUPPLYORDER("Abastecimento"),
  SR("Chamados"),
  NEW_SR("Novo Chamado"),
  POSREAD("Leitura"),
  POSPAYOUT("Sangrias"),
  INVADJ("Ajuste"),
  SALESORDER("Vendas"),
  SHIPPINGORDER("Remessas"),
  ASSETAUDIT("Inventário de Máq."),
  VISIT("Visitas");
  
	/**
	 * This label, not the constant name, is what isAuthorized looks up.
	 */
	private final String appName;

	private AvailableApps(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

}
