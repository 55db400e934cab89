package py.gov.aduana.signer.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;

import py.gov.aduana.signer.AgentSupport;

/**
 * Starting the agent: the port it takes, and a server made by createServer with configure's
 * listener.
 */
public class SignerHandlerTest
{
	@Test
	public void createServerTakesTheNextFreePortAndAnswers() throws Exception
	{
		int agentPort = AgentSupport.agentPort();
		// The agent must already hold its port, so createServer has to move past it.
		assertTrue( SignerHandler.isPortOpen( "127.0.0.1", agentPort, 200 ) );

		SignerHandler handler = new SignerHandler();
		Server server = handler.createServer();
		server.setHandler( handler );
		server.start();
		try
		{
			ServerConnector connector = (ServerConnector) server.getConnectors()[0];
			assertNotEquals( agentPort, connector.getLocalPort() );
			assertEquals( "127.0.0.1", connector.getHost() );
			assertEquals( 102, AgentSupport.send( connector.getLocalPort(), "{\"operation\":\"GET_SIGNER\",\"version\":\"2\"}", 10 )
					.get( "errorCode" ).asInt() );
		}
		finally
		{
			server.stop();
		}
		// Port 1 is expected closed, so isPortOpen answers false when the connection is refused
		// within the 200 timeout argument.
		assertFalse( SignerHandler.isPortOpen( "127.0.0.1", 1, 200 ) );
	}
}
