package py.gov.aduana.signer.main;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.ServletException;
import javax.websocket.DeploymentException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import py.gov.aduana.signer.PDFSigner;
import py.gov.aduana.signer.exception.SignerException;
import py.gov.aduana.signer.utils.SignerUtils;
import py.gov.aduana.signer.websocket.listener.SignerListener;

public class SignerHandler extends WebSocketHandler {

	/**
	 * Both the port probes and the connector use the loopback address, so the server listens only
	 * for connections from the same machine.
	 */
	private static final String HOST = "127.0.0.1"; // localhost

	public static void main(String[] args) {
		SignerUtils.cargarConfiguracionProxy();	
		SignerHandler handler = new SignerHandler();
		handler.init();
	}
	
	/**
	 * Signs a fixed local PDF with every optional argument null and writes the bytes to a fixed
	 * output path; any SignerException or IOException is dropped without a message.
	 */
	private void probarFirma() {
		PDFSigner signer = new PDFSigner();
		String fileName = "C:\\Users\\pc\\Desktop\\pruebas\\Doc1.pdf";
		String fileOut = "C:\\Users\\pc\\Desktop\\pruebas\\Doc1_firmado.pdf";
		try {
			byte[] signedPdf = signer.sign(fileName, null, null, null, null);
			FileOutputStream fileOutputStream = new FileOutputStream(fileOut);
			fileOutputStream.write(signedPdf);
			fileOutputStream.close();
		} catch (SignerException | IOException e) {}
	}

    private void init() {
        try
        {
            Server server = createServerOnFreePort();
            
            WebSocketHandler wsh = new WebSocketHandler(){
            	@Override
            	public void configure(WebSocketServletFactory factory){
            		// 10485760 is 10 × 1024 × 1024, the cap on a single text or binary message.
            		factory.getPolicy().setMaxTextMessageSize(10485760); //10MB
            		factory.getPolicy().setMaxBinaryMessageSize(10485760); //10MB
            		// Idle timeout in milliseconds: 10485760 ms is about 10486 s, close to 2.9
            		// hours before an idle connection is closed.
            		factory.getPolicy().setIdleTimeout(10485760L);
            		
            		factory.register(SignerListener.class);   
            	}
            };

            server.setHandler(wsh);

            server.start();
            server.dump(System.err);
            // join blocks the calling thread until the server stops, which keeps the process
            // alive; dump has already printed the handler tree to stderr.
            server.join();
        }
        catch (BindException e)
        {
        	// Raised when the connector cannot bind its port, for instance if another process took
        	// it after the probe.
        	System.out.println("Error de puerto");
            e.printStackTrace(System.err);
        }
        catch (Throwable t)
        {
            t.printStackTrace(System.err);
        }
    }
    
    /**
     * Permite verificar si un socket esta ocupado o no
     */
    public static boolean isPortOpen(String ip, int port, int timeout) {
        // A successful connect within timeout milliseconds means something already listens, so
        // true means busy, not free; refusal, timeout or any other exception gives false.
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), timeout);
            socket.close();
            return true;
        } catch(Exception ex) {

            return false;
        }
    }

    
    /**
     * Crea un server de acuerdo a un puerto disponible dado en las propiedades
     */
    public static Server createServerOnFreePort()
    {
    	// Crear server
         Server server = new Server();
         // Obtener posibles puertos
         String portsSeparator = SignerUtils.getDefaultValue("portsSeparator");
         String portsStr = SignerUtils.getDefaultValue("ports");
         // split takes a regular expression, so a separator such as | or . must be escaped in the
         // properties value.
         String[] ports = portsStr.split(portsSeparator);
        
		 // Each probe is submitted and then awaited with get(), so only one task runs at a time
		 // despite the 20 threads.
		 ExecutorService es = Executors.newFixedThreadPool(20);

		int timeout = 200;
		Integer port = -1;
        try
        {
        	// Buscar puerto disponible
            for(String puerto : ports){
            	port = Integer.parseInt(puerto);
            	// A probe that connects marks the port busy and resets port to -1; the first port
            	// that refuses ends the loop, e.g. with ports 8765,8766 and 8765 in use, port ends
            	// as 8766.
            	if (isPortOpenAsync(es, HOST, port , timeout).get()){
            		port = -1;
            	} else {
					break;
				}
            }
            
            // Opening and closing a ServerSocket checks that the chosen port can be bound; an
            // IOException is only printed and port keeps its value.
            ServerSocket serverSocket = new ServerSocket(port);
            serverSocket.close();
        } catch (IOException e) {
        	e.printStackTrace();
        } catch (InterruptedException e) {
        	e.printStackTrace();
		} catch (ExecutionException e) {
        	e.printStackTrace();
		} finally {
			// Also when a port entry is not a number: the pool's threads would keep the JVM alive.
			es.shutdown();
		}

		System.out.println("PORT "+port);
        // A non-positive port skips the connector, and the server is then returned without one.
        if ( port > 0 ){
			// Crear conector
			ServerConnector connector = new ServerConnector(server);
			connector.setHost(HOST);
			connector.setPort(port);
			server.addConnector(connector);
		}
        
        return server;
    }

    /**
     * Runs the same connect check as isPortOpen on a pool thread; the Future yields true when the
     * port already accepts connections.
     */
    public static Future<Boolean> isPortOpenAsync(ExecutorService es, final String ip, final int port, final int timeout) {
		return es.submit(new Callable<Boolean>() {
			@Override public Boolean call() {
				try {
					Socket socket = new Socket();
					socket.connect(new InetSocketAddress(ip, port), timeout);
					socket.close();
					return true;
				} catch(Exception ex) {
					return false;
				}
			}
		});
	}
    
    /**
     * Crea un server de acuerdo a un puerto disponible dado en las propiedades
     */
    public Server createServer()
    		throws SignerException, ServletException, DeploymentException
    {
    	// Crear server
         Server server = new Server();
         // Obtener posibles puertos
         String portsSeparator = SignerUtils.getDefaultValue("portsSeparator");
         String portsStr = SignerUtils.getDefaultValue("ports");
         String[] ports = portsStr.split(portsSeparator);
        
         int timeout = 200;
         boolean hasMoreElements = true;
         // Buscar puerto disponible
         int i = 0;
         Integer port = 0;
         
         // Probes ports in list order and stops at the first one that refuses a connection; i
         // advances past it, and the loop also ends when the list is exhausted.
         while(hasMoreElements && i < ports.length){
        	 String portStr = ports[i];
        	 port = Integer.parseInt(portStr);
        	 
        	 if (!isPortOpen( HOST,port, timeout))
				hasMoreElements = false;
        	
        	 i++;
         }
        
         // port starts at 0, so the connector is skipped only if no entry was read.
         if ( port > 0 ){
	         // Crear conector
	         ServerConnector connector = new ServerConnector(server);
	         connector.setHost(HOST);
	         connector.setPort(port);
	         server.addConnector(connector);
         }
                 
		 return server;
    }
    
    /**
     * Caps text messages at 1000000 and keeps the default idle timeout, unlike the larger limits
     * set in init's anonymous handler.
     */
    @Override
    public void configure(WebSocketServletFactory factory){
    	factory.getPolicy().setMaxTextMessageSize(1000000); 
		factory.register(SignerListener.class);
    }
}
