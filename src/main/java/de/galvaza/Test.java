/*
 * Command-line probe that sends HTTP GET requests for four gateway method queries and prints each
 * response under a label. main runs them in order and sendUrl does the transfer, so the first
 * failure skips all later requests and is printed as a stack trace.
 */
package de.galvaza;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Test {
	public static void main(String as[]) {
	    try {
		    String xml="";
	        
			xml = sendUrl("http://gateway.example:8081/digiPaperGateRESTWS/servlet/gate?method=getUsers");
	        
	        System.out.println("getUsers");
	        System.out.println(xml);

	        xml = sendUrl("http://gateway.example:8081/digiPaperGateRESTWS/servlet/gate?method=getRights");
	        System.out.println("getRights");
	        System.out.println(xml);


	        xml = sendUrl("http://gateway.example:8081/digiPaperGateRESTWS/servlet/gate?method=getList");
	        
	        System.out.println("getList");
	        System.out.println(xml);

	        
		        xml = sendUrl("http://gateway.example:8081/digiPaperGateRESTWS/servlet/gate?method=getPublisherFirstContainerList&device=iPad");
		        
		        System.out.println("getPageList");
		        System.out.println(xml);

	    }
	    
		catch (Throwable e) {
			e.printStackTrace();
		}
	}
    public static String sendUrl(String myurl) throws Exception {
    	String returnValue = new String("");
    	
    	// Each of the five passes repeats the full request and overwrites returnValue, so the body
    	// from the last pass is returned; a failure in any pass ends the loop by throwing.
    	for (int i = 0; i < 5; i++) {
			try {
				URL url = new URL(myurl);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setRequestMethod("GET");
				connection.setAllowUserInteraction(false);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-type", "text/html");
				connection.setDefaultUseCaches(false);
				connection.setIfModifiedSince(0);

				InputStream inp = connection.getInputStream();
				ByteArrayOutputStream out1 = new ByteArrayOutputStream();

				byte b[] = new byte[10000];
				int len1 = 0, tot = 0;

				// Reads until read returns -1 at end of stream, copying only the len1 bytes just
				// filled.
				while ((len1 = inp.read(b, 0, b.length - 1)) > 0) {
					out1.write(b, 0, len1);
					tot += len1;
				}

				inp.close();
				out1.close();

				returnValue = out1.toString();

			} catch (Throwable e) {
				// Only the message is kept; the original exception type and stack trace are
				// dropped.
				throw new Exception(e.getMessage());
			}
			
    	}
		return returnValue;

	}


	
}
