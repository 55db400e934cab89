/*
 * Stand-in for the document service that SIGN_REMOTE_BATCH talks to (restServiceUrl), written from
 * what SignerListener calls. It listens on 127.0.0.1 only:
 *   GET  getDocumentsList                 JSON array of {"fileName": ...} for the PDFs of the input folder
 *   GET  getDocumentPdf?documentName=...  that file's bytes
 *   POST saveDocument                     multipart: document (Base64) and documentName; the decoded
 *                                         document is written into the output folder, answering 200
 * Run with the JDK alone: java stubs/DocumentService.java <input folder> <output folder> [port, 8090]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DocumentService
{
	public static void main( String[] args ) throws IOException
	{
		Path input = Paths.get( args[0] );
		Path output = Paths.get( args[1] );
		int port = args.length > 2 ? Integer.parseInt( args[2] ) : 8090;
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );

		server.createContext( "/getDocumentsList", exchange -> {
			try( Stream<Path> files = Files.list( input ) )
			{
				String list = files.map( file -> file.getFileName().toString() )
						.filter( name -> name.toLowerCase().endsWith( ".pdf" ) ).sorted()
						.map( name -> "{\"fileName\":\"" + name.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + "\"}" )
						.collect( Collectors.joining( ",", "[", "]" ) );
				send( exchange, 200, list.getBytes( StandardCharsets.UTF_8 ) );
			}
		} );

		server.createContext( "/getDocumentPdf", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String name = null == query ? "" : URLDecoder.decode( query.replaceFirst( "^documentName=", "" ), StandardCharsets.UTF_8 );
			Path file = input.resolve( Paths.get( name ).getFileName().toString() );
			if( Files.isRegularFile( file ) )
			{
				send( exchange, 200, Files.readAllBytes( file ) );
			}
			else
			{
				send( exchange, 404, ( "No existe " + name ).getBytes( StandardCharsets.UTF_8 ) );
			}
		} );

		server.createContext( "/saveDocument", exchange -> {
			Map<String, String> fields = readMultipart( exchange );
			String name = fields.get( "documentName" );
			String document = fields.get( "document" );
			if( !"POST".equals( exchange.getRequestMethod() ) || null == name || null == document )
			{
				send( exchange, 400, "Faltan document o documentName".getBytes( StandardCharsets.UTF_8 ) );
				return;
			}
			Files.createDirectories( output );
			Files.write( output.resolve( Paths.get( name ).getFileName().toString() ), Base64.getMimeDecoder().decode( document ) );
			send( exchange, 200, "OK".getBytes( StandardCharsets.UTF_8 ) );
		} );

		server.start();
		System.out.println( "DocumentService on http://127.0.0.1:" + port + "/" );
	}

	/**
	 * The text fields of a multipart/form-data body, by name.
	 */
	private static Map<String, String> readMultipart( HttpExchange exchange ) throws IOException
	{
		Map<String, String> fields = new HashMap<>();
		String contentType = String.valueOf( exchange.getRequestHeaders().getFirst( "Content-Type" ) );
		int boundaryAt = contentType.indexOf( "boundary=" );
		if( boundaryAt < 0 )
		{
			return fields;
		}
		String boundary = "--" + contentType.substring( boundaryAt + 9 ).replace( "\"", "" ).split( ";" )[0].trim();
		String body = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
		for( String part : body.split( Pattern.quote( boundary ) ) )
		{
			int headersEnd = part.indexOf( "\r\n\r\n" );
			int nameAt = part.indexOf( "name=\"" );
			if( headersEnd < 0 || nameAt < 0 || nameAt > headersEnd )
			{
				continue;
			}
			String name = part.substring( nameAt + 6, part.indexOf( '"', nameAt + 6 ) );
			String value = part.substring( headersEnd + 4 );
			fields.put( name, value.endsWith( "\r\n" ) ? value.substring( 0, value.length() - 2 ) : value );
		}
		return fields;
	}

	private static void send( HttpExchange exchange, int status, byte[] body ) throws IOException
	{
		exchange.sendResponseHeaders( status, body.length );
		try( OutputStream out = exchange.getResponseBody() )
		{
			out.write( body );
		}
	}
}
