/*
 * Receives JSON requests over a Jetty WebSocket, maps each into a SignerRequestMessage and
 * dispatches on its operation. The operation can sign one Base64 document (PDF or XML), sign a
 * batch fetched from a REST service and upload the results, sign every file in a local folder, or
 * return the signer's data. Each outcome that is handled goes back as a JSON SignerResponseMessage
 * on the session saved at connect, with an error code of 100 for success, 101 for general failures
 * and 102 for a version mismatch. Folders, file suffix and service URL are read through
 * SignerUtils.getDefaultValue.
 */
package py.gov.aduana.signer.websocket.listener;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

import py.gov.aduana.signer.PDFSigner;
import py.gov.aduana.signer.XMLSigner;
import py.gov.aduana.signer.exception.SignerException;
import py.gov.aduana.signer.model.Signer;
import py.gov.aduana.signer.model.SignerFile;
import py.gov.aduana.signer.model.SignerRequestMessage;
import py.gov.aduana.signer.model.SignerResponseMessage;
import py.gov.aduana.signer.utils.SignerUtils;
import py.gov.aduana.signer.utils.ValidationInformationAdder;

/**
 * Listener para generar la firma segun el contenido y la firma de los certificados instalados en el cliente.
 */

public class SignerListener
	implements
	WebSocketListener
{
	/**
	 * Sent as the error code of every successful reply, always paired with the message "OK".
	 */
	private static Integer SUCCESS_CODE = 100;
	/**
	 * Used for JSON, I/O and generic failures, and in the outer handler when a SignerException
	 * carries no code of its own.
	 */
	private static Integer DEFAULT_ERROR_CODE = 101;
	/**
	 * Sent only when the request asks for a version newer than the one this listener accepts.
	 */
	private static Integer WRONG_VERSION_ERROR_CODE = 102;
	
	/**
	 * Set by onWebSocketConnect and never cleared; every reply is written to its remote endpoint,
	 * so it must be set before any text message is processed.
	 */
	private Session session;
	
	public SignerListener()
	{
	}
	
    /**
     * Close, error and binary events are ignored, so the saved session keeps its last value.
     */
    @Override
    public void onWebSocketClose( final int statusCode, final String reason )
    {
    }

    @Override
    public void onWebSocketConnect( final Session sessionPar )
    {
    	this.session = sessionPar;
    }

    @Override
    public void onWebSocketError( final Throwable throwable )
    {
    }

    @Override
    public void onWebSocketBinary( final byte[] payload, final int offset, final int len )
    {
    }

    /**
     * Each text frame is one complete JSON request; checked I/O failures that escape processing,
     * such as a failure while sending an error reply, are rethrown unchecked because this
     * interface method declares no checked exceptions.
     */
    @Override
    public void onWebSocketText( final String messagePar )
    {
        try
        {
			this.processOnWebSocketText( messagePar );
		}
        catch( final IOException e )
        {
			throw new RuntimeException( e );
		}
    }


	/**
	 * Parsing and dispatch are two stages: if parsing fails an error reply is sent and the request
	 * stays null, which skips the dispatch block entirely.
	 */
	private void processOnWebSocketText( final String messagePar )
		throws IOException
	{
		SignerRequestMessage signerRequestMessage = null;
		
        // One mapper per message serves both to read the request and to serialize every reply for
        // it.
        final ObjectMapper mapper = new ObjectMapper();
        
        try
        {
        	signerRequestMessage = mapper.readValue( messagePar, SignerRequestMessage.class );
		}
        catch( final JsonParseException e )
        {
        	// Malformed JSON text; this handler and the mapping one must come before the
        	// IOException handler because Jackson's parse and mapping exceptions are IOException
        	// subclasses.
        	final SignerResponseMessage signerResponseMessage = new SignerResponseMessage();
			signerResponseMessage.setName( "ERROR EN EL FORMATO JSON" );
			signerResponseMessage.setErrorCode( DEFAULT_ERROR_CODE );
			signerResponseMessage.setErrorMessage( e.getMessage() );
			String result = mapper.writeValueAsString( signerResponseMessage );
            this.session.getRemote().sendString( result );
		}
        catch( final JsonMappingException e )
        {
        	// Well-formed JSON whose fields do not fit SignerRequestMessage.
        	final SignerResponseMessage signerResponseMessage = new SignerResponseMessage();
			signerResponseMessage.setName( "ERROR EN EL MAPEO DE DATOS" );
			signerResponseMessage.setErrorCode( DEFAULT_ERROR_CODE );
			signerResponseMessage.setErrorMessage( e.getMessage() );
			String result = mapper.writeValueAsString( signerResponseMessage );
            this.session.getRemote().sendString( result );
		}
        catch( final IOException e )
        {
        	// Any other read failure while parsing.
        	final SignerResponseMessage signerResponseMessage = new SignerResponseMessage();
			signerResponseMessage.setName( "ERROR GENERAL" );
			signerResponseMessage.setErrorCode( DEFAULT_ERROR_CODE );
			signerResponseMessage.setErrorMessage( e.getMessage() );
			String result = mapper.writeValueAsString( signerResponseMessage );
            this.session.getRemote().sendString( result );
		}
        
        if( null != signerRequestMessage )
        {
			try
			{
				final String namePar = signerRequestMessage.getName();
				final String operationPar = signerRequestMessage.getOperation();
				final String encodedDocumentPar = signerRequestMessage.getValue();
				final String signatureTypePar = signerRequestMessage.getSignatureType();
				// Signature type and detached root tag name are used only by the XML branch; the
				// PDF path ignores them.
				final String detachedRootTagName = signerRequestMessage.getDetachedRootTagName();
				
				//Datos para firma en PDF
				final String message = signerRequestMessage.getMessage();
				// PDF appearance values, passed through unchanged to PDFSigner.sign by the single
				// and both batch operations.
				final Integer width =  signerRequestMessage.getWidth();
				final Integer height = signerRequestMessage.getHeight();
				final Integer padding = signerRequestMessage.getPadding();
				
				final Integer x = signerRequestMessage.getX();
				final Integer y = signerRequestMessage.getY();
				
				String version = signerRequestMessage.getVersion();
				// A request without a version is treated as "1.0".
				if( version == null ) version = "1.0";
				
				String currentVersion = "1.0";
			
				// Versions are compared as decimal numbers: a request for "1.0" proceeds, while
				// "1.1" gives 1.0 >= 1.1 false and a 102 reply; a value like "1.0.1" makes
				// parseDouble throw NumberFormatException, which none of the handlers here catch,
				// so it propagates out of onWebSocketText.
				if (Double.parseDouble(currentVersion) >= Double.parseDouble(version))
				{
					// Every branch overwrites this with the JSON it sends, so the initial text is
					// never sent; in the remote batch it also holds the latest upload error
					// message.
					String result = "Se ha firmado documentNamePar exitosamente";
					
					// Method names are appended to this base URL by plain concatenation, so it
					// must end with whatever separator the service expects; an operation matching
					// none of the four names below sends no reply at all, and a null operation
					// throws NullPointerException, which the handlers here do not catch.
					String servicesUrl = this.getServiceUrl();
					
					//SIGN
					if( operationPar.equalsIgnoreCase( "SIGN" ) )
					{
						// The reply is named after the request's document name.
						final SignerResponseMessage signerResponseMessage = new SignerResponseMessage();
						signerResponseMessage.setName( namePar );
						
						//generamos el byte[] del documento
						final Base64.Decoder decoder = Base64.getMimeDecoder();
			            // The MIME decoder ignores line breaks and other characters outside the
			            // Base64 alphabet, so wrapped Base64 text from the client still decodes.
			            final byte[] documentToSign = decoder.decode( encodedDocumentPar );
	
			            //obtenemos la extension del archivo
			            final String extension = FilenameUtils.getExtension( namePar );
			            
			            // The extension alone picks the signer: "pdf" in any case goes to
			            // PDFSigner, and anything else, including a name with no extension (empty
			            // string), goes to XMLSigner.
			            if( extension.equalsIgnoreCase( "PDF" ) )
			            {
			            	final PDFSigner pdfSigner = new PDFSigner();
			            	
			                // Failures from signing happen outside the inner try below, so they
			                // reach the outer IOException and SignerException handlers rather than
			                // the local ones.
			                final byte[] signedPdf = pdfSigner.sign( documentToSign, 
			                												message, 
			                												width, 
			                												height, 
			                												padding, 
			                												x, 
			                												y);
			                
			                //guardamos el archivo firmado
			                final String targetDocumentsFolder = SignerUtils.getDefaultValue( "targetDocumentsFolder" );
			                final String signedDocumentSuffix = SignerUtils.getDefaultValue( "signedDocumentSuffix" );
			                final String baseName = FilenameUtils.getBaseName( namePar );
			                
			                // Plain concatenation, so the folder setting needs a trailing
			                // separator; e.g. folder "/out/", name "doc.pdf" and suffix "_signed"
			                // give "/out/doc_signed.pdf".
			                final String signedDocumentFileName = targetDocumentsFolder + baseName + signedDocumentSuffix + "." + extension;
			                
			                try
			                {
			                    // The try-with-resources closes the stream before the file is
			                    // reopened by path for validation data, so all signed bytes are on
			                    // disk first.
			                    try( final FileOutputStream fileOutputStream = new FileOutputStream( signedDocumentFileName ) )
			                    {
			                    	fileOutputStream.write( signedPdf );
			                    }
			                    
			                    //Agregamos las validaciones
			                    final ValidationInformationAdder adder = new ValidationInformationAdder();
			                    // The file returned here, not the signedPdf bytes, is what goes
			                    // back to the client.
			                    final File completeFile = adder.addInformation( signedDocumentFileName );
			                    
								final byte[] bytes = FileUtils.readFileToByteArray( completeFile );
			            		final Base64.Encoder encoder = Base64.getEncoder();
			            		final String encodedSignedDocument = encoder.encodeToString( bytes );
			            		
			            		signerResponseMessage.setValue( encodedSignedDocument );
			            		
			            		//obtenemos los datos del objeto firmador
			            		final Signer signer = pdfSigner.getSigner();
	
			            		signerResponseMessage.setSigner( signer );
			                    
				                signerResponseMessage.setErrorCode( SignerListener.SUCCESS_CODE );
				                signerResponseMessage.setErrorMessage( "OK" );
			                    
			                    result = mapper.writeValueAsString( signerResponseMessage );
			                    
			        			this.session.getRemote().sendString( result );
			                }
			                catch( final SignerException e )
			        		{
			        			// Here the exception's code is used as-is, unlike the outer
			        			// handler, which substitutes 101 when it is null.
			        			signerResponseMessage.setErrorCode( e.getCode() );
				                signerResponseMessage.setErrorMessage( e.getMessage() );
				                
			                    result = mapper.writeValueAsString( signerResponseMessage );
	
			        			this.session.getRemote().sendString( result );
			        		}
			                catch( final Exception e )
			        		{
			        			// Covers I/O errors from writing, adding validation data or
			        			// reading the completed file, replying with 101 and the
			        			// exception's message.
			        			signerResponseMessage.setErrorCode( SignerListener.DEFAULT_ERROR_CODE );
				                signerResponseMessage.setErrorMessage( e.getMessage() );
				                
			                    result = mapper.writeValueAsString( signerResponseMessage );
	
			        			this.session.getRemote().sendString( result );
			        		}
			            }
			            else
			            {
			    			// Document bytes become a String and the signed XML becomes bytes
			    			// again, both with the platform default charset.
			    			final XMLSigner xmlSigner = new XMLSigner();
			    			
							final String signedXml = xmlSigner.sign(
									signatureTypePar,
									new String( documentToSign ),
									detachedRootTagName );
							
		            		final Base64.Encoder encoder = Base64.getEncoder();
		            		// The XML reply carries only the signed value; no signer data is
		            		// attached, unlike the PDF reply.
		            		final String value = encoder.encodeToString( signedXml.getBytes() );
		            		
		            		signerResponseMessage.setValue( value );
		                    
			                signerResponseMessage.setErrorCode( SignerListener.SUCCESS_CODE );
			                signerResponseMessage.setErrorMessage( "OK" );
		                    
		                    result = mapper.writeValueAsString( signerResponseMessage );
		                    
		        			this.session.getRemote().sendString( result );
			            }
					}
					
					//SIGN_REMOTE_BATCH
					else if( operationPar.equalsIgnoreCase( "SIGN_REMOTE_BATCH" ) ){
						
						byte[] document = null;
						// Set by any failed upload and never reset, so one failure marks the whole
						// batch as failed.
						boolean failedUpload = false;
						
						//Obtenemos la lista de documentos		    		    	
			    		String methodNameForList = "getDocumentsList";
			    		
			    		// The list comes from a GET to the base URL plus "getDocumentsList" and
			    		// must be a JSON array of SignerFile.
			    		URL url = new URL( servicesUrl + methodNameForList );
			    		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			    		connection.setRequestMethod( "GET" );
			    		connection.setRequestProperty( "Accept", "application/json" );

			    		// A non-200 list response reaches the outer IOException handler, which
			    		// replies 101 with this message before any document is signed.
			    		if( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
			    		{
			    			throw new IOException( "Failed : HTTP error code : " + connection.getResponseCode() );
			    		}

			    		// Lines are joined without separators, which is harmless for JSON; the
			    		// reader uses the platform default charset.
			    		final BufferedReader br = new BufferedReader( new InputStreamReader( (connection.getInputStream() ) ) );

			    		String fileNameList = "";
			    		String output;
			    		while ( (output = br.readLine() ) != null )
			    		{
			    			fileNameList += output;
			    		}

			    		connection.disconnect();
			    		
			    		// The whole list is parsed before any document is fetched; an empty array
			    		// leads straight to an "OK" reply.
			    		final SignerFile[] signerFiles = mapper.readValue( fileNameList, SignerFile[].class );
			    		
			    		String methodName = "getDocumentPdf";
			    		
			    		for (SignerFile signerFile: signerFiles){
			    			
			    			// The name is URL-encoded as a query value; e.g. "a b.pdf" becomes
			    			// "a+b.pdf".
			    			String urlStrForDocument = servicesUrl + methodName + "?documentName=" + URLEncoder.encode( signerFile.getFileName(), "UTF-8" );
			    			URL urlForDocument = new URL( urlStrForDocument );
			    			
				    		// No method is set, so this is HttpURLConnection's default GET.
				    		HttpURLConnection connectionForDocument = (HttpURLConnection) urlForDocument.openConnection();
				    		connectionForDocument.setRequestProperty( "Accept", "application/pdf" );
				    		
				    		final byte[] buffer = new byte[1024];
							final ByteArrayOutputStream baos = new ByteArrayOutputStream();
							
							// HttpURLConnection's getInputStream throws IOException on an error
							// status, which aborts the rest of the batch through the outer
							// handler; documents already uploaded stay uploaded.
							try( final InputStream is = connectionForDocument.getInputStream() )
							{
								int bufferLength = 0;
								while( ( bufferLength = is.read( buffer ) ) != -1 )
								{
									// Copies the body in chunks of up to 1024 bytes until read
									// returns -1.
									baos.write( buffer, 0, bufferLength );
								}
							}
							finally
							{
								connectionForDocument.disconnect();
							}
							
							baos.flush();
							baos.close();
							
							document = baos.toByteArray();
			                
			                // Every listed document is signed as a PDF regardless of its
			                // extension.
			                final ByteArrayOutputStream signedBaos = this.signPDF(signerFile.getFileName(), document,
			                		message, width, 
    								height, 
    								padding, 
    								x, 
    								y);
			                
				    		String urlStr = servicesUrl + "saveDocument";
				    		
							// A new client per document, closed after its response has been
							// checked.
							final CloseableHttpClient httpclient = HttpClientBuilder.create().build();
							
							final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
							builder.setMode( HttpMultipartMode.BROWSER_COMPATIBLE );
							
							final Base64.Encoder encoder = Base64.getEncoder();
							// The signed bytes travel as Base64 text in a plain-text multipart
							// field named "document", next to "documentName".
							final String documentStr = encoder.encodeToString( signedBaos.toByteArray() );
							
					        builder.addPart( "document", new StringBody( documentStr, ContentType.TEXT_PLAIN ) );
					        builder.addPart( "documentName", new StringBody( signerFile.getFileName(), ContentType.TEXT_PLAIN ) );
							
							final HttpEntity multiPartEntity = builder.build();
							final HttpPost httpPost = new HttpPost( urlStr );
							httpPost.setEntity( multiPartEntity );
							
							
							final HttpResponse response = httpclient.execute( httpPost );
							
							if( response != null )
							{
								// Any status other than 200 marks the batch failed but the loop
								// continues; result keeps only the latest failure, e.g. with three
								// documents where the second gets 500 and the third succeeds, the
								// reply is 101 with the message ending in 500.
								if( response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK )
								{
									result = "No se pudo enviar el documento firmado. " + response.getStatusLine().getStatusCode();
									failedUpload = true;
								}
							}
							else
							{
								result = "No se pudo enviar el documento firmado. Error en la respuesta.";
								failedUpload = true;
							}
							httpclient.close();
			    			
			    		}
			    		
						final SignerResponseMessage signerResponseMessage = new SignerResponseMessage();
		                // A single reply sums up the whole batch after all documents were
		                // processed.
		                signerResponseMessage.setErrorCode( failedUpload ? SignerListener.DEFAULT_ERROR_CODE : SignerListener.SUCCESS_CODE );
		                signerResponseMessage.setErrorMessage( failedUpload ? result : "OK" );
	                    
	                    result = mapper.writeValueAsString( signerResponseMessage );
	                    
	        			this.session.getRemote().sendString( result );
					}
					
					//SIGN_LOCAL_BATCH
					else if( operationPar.equalsIgnoreCase( "SIGN_LOCAL_BATCH" ) )
					{
						//obtenemos la carpeta a firmar
			    		final String unsignedDocumentsFolder = SignerUtils.getDefaultValue( "unsignedDocumentsFolder" );
			    		// Signed files keep their original names in this folder, with no suffix
			    		// unlike the single SIGN operation; the folder setting needs a trailing
			    		// separator.
			    		final String signedDocumentsFolder = SignerUtils.getDefaultValue( "targetDocumentsFolder" );
			    		byte[] document = null;
			    		
			    		// listFiles gives null when the path is not a readable directory, which
			    		// becomes a FileNotFoundException and a 101 reply naming the folder; an
			    		// empty folder signs nothing and still replies "OK".
			    		final File[] files = new File( unsignedDocumentsFolder ).listFiles();
			    		if( null == files )
			    		{
			    			throw new FileNotFoundException( unsignedDocumentsFolder );
			    		}
			    		for(File file: files)
			    		{	
			    			// Subfolders are skipped, not walked, and every regular file is signed
			    			// as a PDF whatever its extension.
			    			if(file.isFile())
			    			{
			    				final Path path = Paths.get( file.getPath() );
			    				document = Files.readAllBytes( path );
			    				
				                final ByteArrayOutputStream signedBaos = this.signPDF(file.getName(), document,
				                		message, width, 
	    								height, 
	    								padding, 
	    								x, 
	    								y);
			    				
			    				//grabamos el archivo firmado en la ruta destino
								final String fileName = signedDocumentsFolder + file.getName();
								
								final byte[] byteArray = signedBaos.toByteArray();
								// An existing file with the same name is overwritten; a failure on
								// one file stops the loop, leaving files already written in place.
								this.saveFile(byteArray, fileName);
			    			}
			    		}
			    		
						final SignerResponseMessage signerResponseMessage = new SignerResponseMessage();
		                signerResponseMessage.setErrorCode( SignerListener.SUCCESS_CODE );
		                signerResponseMessage.setErrorMessage( "OK" );
	                    
	                    result = mapper.writeValueAsString( signerResponseMessage );
	                    
	        			this.session.getRemote().sendString( result );
					}
					
					//OBTENER DATOS DEL FIRMADOR
					else if (operationPar.equalsIgnoreCase("GET_SIGNER")){
						// Only reads signer data; nothing is signed.
						final PDFSigner pdfSigner = new PDFSigner();
						
						final Signer signer = pdfSigner.getSigner();
						
						final SignerResponseMessage signerResponseMessage = new SignerResponseMessage();
		                signerResponseMessage.setErrorCode( SignerListener.SUCCESS_CODE );
		                signerResponseMessage.setErrorMessage( "OK" );
		                signerResponseMessage.setSigner( signer );
	                    
	                    result = mapper.writeValueAsString( signerResponseMessage );
	                    
	        			this.session.getRemote().sendString( result );
					}
				}
				else{
					// Version mismatch reply; any failure while serializing or sending it is
					// swallowed.
					final SignerResponseMessage signerResponseMessage = new SignerResponseMessage();
					signerResponseMessage.setErrorCode( SignerListener.WRONG_VERSION_ERROR_CODE );
					signerResponseMessage.setErrorMessage( "La version utilizada del modulo de Firmas no es la actual" );
					
					try 
					{
						String result = mapper.writeValueAsString( signerResponseMessage );
						this.session.getRemote().sendString( result );
					}
					catch( Exception e )
					{
					}
				}


			}
			catch( final IOException e )
			{
    			// Catches HTTP, file and send failures from every operation and replies 101 with
    			// the exception's message; if that reply also fails, the failure is swallowed.
    			final SignerResponseMessage signerResponseMessage = new SignerResponseMessage();
    			signerResponseMessage.setErrorCode( SignerListener.DEFAULT_ERROR_CODE );
                signerResponseMessage.setErrorMessage( e.getMessage() );
                
				try 
				{
					this.session.getRemote().sendString( mapper.writeValueAsString( signerResponseMessage ) );
				}
				catch( Exception e1 )
				{
				}
			}
			catch( final SignerException e )
			{
    			final SignerResponseMessage signerResponseMessage = new SignerResponseMessage();
    			// A SignerException without its own code is reported as 101.
    			signerResponseMessage.setErrorCode( e.getCode() == null ? SignerListener.DEFAULT_ERROR_CODE: e.getCode() );
                signerResponseMessage.setErrorMessage( e.getMessage() );
                
				try 
				{
					String result = mapper.writeValueAsString( signerResponseMessage );
					this.session.getRemote().sendString( result );
				}
				catch( Exception e1 )
				{
				}

			}
        }
	}
	
	
	
	/**
	 * Reads the "restServiceUrl" setting afresh on every call.
	 */
	public String getServiceUrl(){
		return SignerUtils.getDefaultValue( "restServiceUrl" );
	}
	
	/**
	 * A fresh PDFSigner per document; the signed bytes are wrapped in a stream that callers turn
	 * back into an array with toByteArray.
	 */
	private ByteArrayOutputStream signPDF(String documentName, byte[] pdfDocument, String message, Integer width, 
			Integer height, Integer padding, Integer x, Integer y) throws IOException, SignerException
	{
		final ByteArrayOutputStream ret = new ByteArrayOutputStream();
		ret.write( new PDFSigner().sign( pdfDocument, message, width, height, padding, x, y ) );
		return ret;
	}
	
	/**
	 * Creates the file or truncates an existing one; try-with-resources closes the stream even
	 * when the write fails.
	 */
	private void saveFile(byte[] document, String fileName) throws IOException
	{
		File file = new File( fileName );
        try( FileOutputStream fos = new FileOutputStream(file) )
        {
			fos.write(document);
			fos.flush();
		}
	}
	
    /**
     * Walks every META-INF/MANIFEST.MF visible to the context class loader in the order it lists
     * them and returns the first Implementation-Version found; manifests that cannot be read are
     * skipped, and null comes back when none has the attribute or the lookup itself fails.
     */
    public String getCurrentVersion() {
        Enumeration<URL> resourceEnumeration = null;
        try
        {
            resourceEnumeration = Thread.currentThread().getContextClassLoader().getResources("META-INF/MANIFEST.MF");
            while (resourceEnumeration.hasMoreElements()) {
                try
                {
                    URL url = resourceEnumeration.nextElement();
                    try (InputStream is = url.openStream())
                    {
                        Manifest manifest = new Manifest(is);
                        Attributes mainAttribs = manifest.getMainAttributes();
                         String version = mainAttribs.getValue("Implementation-Version");
                        if(version != null){
                            return version ;
                        }
                    }
                }
                catch (Exception e) {
                }
            }
            return null;
        } catch (IOException e1) {
            return null;
        }
    }
	
}
