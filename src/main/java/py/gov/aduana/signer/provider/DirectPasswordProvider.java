package py.gov.aduana.signer.provider;

import xades4j.providers.impl.KeyStoreKeyingDataProvider.KeyStorePasswordProvider;

/**
 * Entrega a xades4j la contraseña (PIN) ya ingresada para abrir el almacen de claves del token.
 */
public class DirectPasswordProvider implements KeyStorePasswordProvider
{
	private final String password;

	public DirectPasswordProvider( String password )
	{
		this.password = password;
	}

	@Override
	public char[] getPassword()
	{
		return password.toCharArray();
	}
}
