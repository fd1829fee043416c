/*
 * Downloads resources over HTTP through one Apache HttpClient per instance and turns the responses
 * into strings, parsed bean containers, files, stream output or zip entries; it also reads single
 * entries back out of local zip archives. Every network method calls getClient, which lazily
 * builds a static connection pool shared by all instances, plus this instance's client and its
 * httpContext, and passes that same context to every execute call. The XML read methods wrap a
 * format-specific parser in a ResponseHandler that rejects any status of 300 or more and fills the
 * caller's container. Configured system credentials enable preemptive Basic auth. A proxy 407
 * opens a login dialog whose input is fed back into later requests through an added interceptor.
 */
package de.galvaza.android.digipaper.util;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.galvaza.android.Activity.VerlagActivity;
import de.galvaza.android.R;
import de.galvaza.android.digipaper.beans.PageList;
import de.galvaza.android.digipaper.beans.PublicationList;
import de.galvaza.android.digipaper.beans.RSSFeed;
import de.galvaza.android.digipaper.beans.VerlagsAuswahl;
import de.galvaza.android.xml.ObjectListParser;
import de.galvaza.android.xml.PagesPreParser;
import de.galvaza.android.xml.PublicationListParser;
import de.galvaza.android.xml.PublicationParser;
import de.galvaza.android.xml.PublisherFirstContainerParser;
import de.galvaza.android.xml.PublisherListParser;
import de.galvaza.android.xml.RSSParser;
import de.galvaza.android.xml.ReleaseListParser;
import de.galvaza.extern.UnicodeReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultProxyAuthenticationHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Each instance owns one client and one context, and some methods are synchronized on the
 * instance. Calls on different instances still share the static pool in connMan and the
 * proxyConnect flag.
 */
public class DPMReader {
	public static final String TAG="DPM";
	/**
	 * Besides being a name, this interned literal is the lock object writeToFile synchronizes on,
	 * so file downloads are serialized across every DPMReader instance in the process.
	 */
	public static final String PAGES="PAGES.dpm";
	public static final String IMAGES="IMAGES.dpm";
	/**
	 * Reused copy buffer for writeToFile only; that method is synchronized on the instance, so one
	 * instance never copies two downloads through it at once.
	 */
	private byte[] buf=null;
	private DefaultHttpClient client=null;
    /**
     * Created together with client and passed to every execute call, so the "preemptive-auth"
     * attribute and any auth state it gathers carry over between requests of this instance.
     */
    private BasicHttpContext httpContext=null;
    /**
     * Static, so the first getClient call in the process fixes the pool limits and scheme registry
     * for all later instances.
     */
    private static ThreadSafeClientConnManager connMan=null;
	private String cookie="";
	private List<Cookie> responseSetCookies=new ArrayList<Cookie>();
	/**
	 * Set to true when the proxy login dialog is raised and reset to false only when a 401
	 * arrives; while true, further 407 responses do not open another dialog.
	 */
	private static boolean proxyConnect=false;
    /**
     * Picks the buffer size by platform level: above GINGERBREAD_MR1 it is 4072 bytes, otherwise
     * 1024.
     */
    public DPMReader() {
    	super();
    	if (Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1)
    		buf=new byte[4072];
    	else
    		buf=new byte[1024];
    }
    /**
     * Returns the instance's client, creating the shared pool on first use and the per-instance
     * client and context on this instance's first use. Later calls return the same objects
     * unchanged, so credential changes in Globals made after the first call are not picked up by
     * this instance.
     */
    private DefaultHttpClient getClient() {
    	if (connMan==null) {
 	        HttpParams httpParams=new BasicHttpParams();
	        // Total and per-route limits are both 30, so a single host may take the whole pool.
	        httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS,30);
	        httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));
	
	        // With expect-continue on, requests with a body (postUrl) send the Expect:
	        // 100-continue header and wait for the server before sending the form data.
	        httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, true);
	        // Timeouts in milliseconds: 5000 to connect, 10000 between reads. They live in the
	        // manager's params; the client at 133 is given its own empty BasicHttpParams.
	        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
	        HttpConnectionParams.setSoTimeout(httpParams,10000);
	
	        HttpProtocolParams.setVersion(httpParams,HttpVersion.HTTP_1_1 );
	        SchemeRegistry schemeReg=new SchemeRegistry();
	        schemeReg.register(new Scheme("http",PlainSocketFactory.getSocketFactory(),80));
	        schemeReg.register(new Scheme("https",SSLSocketFactory.getSocketFactory(),443));
	
	        connMan=new ThreadSafeClientConnManager(httpParams,schemeReg);
    	}
    	if(client==null) {
    		// The client shares connMan, so its connections come from the static pool rather than
    		// from a private manager.
    		client=new DefaultHttpClient(connMan,new BasicHttpParams());
            httpContext=new BasicHttpContext();
            // Auth is configured only when a system user is set. An empty stored password becomes
            // an empty string; otherwise it is decrypted through Globals.getCrypt() before use.
            if (Globals.sysuser.length()>0) {
	            CredentialsProvider cp=client.getCredentialsProvider();
            	// A scope of null host, any port, null realm and null scheme matches every target,
            	// so these credentials are offered to any server.
            	cp.setCredentials(new AuthScope(null,AuthScope.ANY_PORT,null,null),
            			new UsernamePasswordCredentials(Globals.sysuser,Globals.syspasswd.length()>0
            					?Globals.getCrypt().decrypt(Globals.syspasswd):""));
            	// Scheme preference order for target challenges: Basic is tried before Digest when
            	// a server offers both.
            	List<String> authpref=new ArrayList<String>();
	            authpref.add("Basic");
	            authpref.add("Digest");
	            client.getParams().setParameter("http.auth.target-scheme-pref", authpref);
	            // The BasicScheme is stored in the shared context under the key PreemptiveAuth
	            // looks for; the interceptor is inserted at index 0 so it runs before the other
	            // request interceptors and the first request already carries credentials without
	            // waiting for a 401.
	            BasicScheme basicAuth = new BasicScheme();
	            httpContext.setAttribute("preemptive-auth", basicAuth);
	            client.addRequestInterceptor(new PreemptiveAuth(), 0);
            }
            // Installed whether or not system credentials exist, so every instance reacts to proxy
            // 407 responses with the login dialog.
            client.setProxyAuthenticationHandler(new MyAuthenticationHandler(client));
    	}
    	return client;
    }
    
	/**
	 * Returns the body as a string, or null when the response has no entity. Any status of 300 or
	 * more becomes an IOException carrying code and reason; it is also printed to stderr unless
	 * the URL contains "gruppen.gif".
	 */
	public String readUrl(final String myurl) throws Exception {
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() >= 300) {
                	if (myurl.indexOf("gruppen.gif")<0)
                		System.err.println(statusLine.getStatusCode()+" "+myurl);
                    throw new IOException(statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
                }
                HttpEntity entity = response.getEntity();
                // "UTF-8" is EntityUtils' fallback charset, used only when the response does not
                // declare one.
                return entity == null ? null : EntityUtils.toString(response.getEntity(),"UTF-8");
            }
        };
        if (Globals.debug)
        	Log.v(TAG, "start: "+myurl);
        long beg=System.currentTimeMillis();
        HttpGet myHttpGet=new HttpGet(myurl);
        // The handler form of execute releases the connection back to the pool after the handler
        // returns or throws.
        String responseBody=getClient().execute(myHttpGet, responseHandler,httpContext);
        log(myurl, beg);
        return responseBody;
    }
	/**
	 * Same contract as readUrl but sends pairs as an url-encoded form body with POST; failing
	 * statuses are thrown without the stderr print.
	 */
	public String postUrl(final String myurl,List<NameValuePair> pairs) throws Exception {
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() >= 300) {
                    throw new IOException(statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
                }
                HttpEntity entity = response.getEntity();
                return entity == null ? null : EntityUtils.toString(response.getEntity(),"UTF-8");
            }
        };
        if (Globals.debug)
        	Log.v(TAG, "start: "+myurl);
        long beg=System.currentTimeMillis();
        HttpPost myHttpPost=new HttpPost(myurl);
        myHttpPost.setEntity(new UrlEncodedFormEntity(pairs));
        String responseBody=getClient().execute(myHttpPost, responseHandler,httpContext);
        log(myurl, beg);
        return responseBody;
    }

	/**
	 * Debug-only logging: elapsed time, then the cookie count and every cookie in the client's
	 * store. A failure while reading cookies is logged in place of the list rather than thrown.
	 */
	private void log(final String url,long beg) {
        if (Globals.debug) {
        	FileLogger.log(TAG, "done: "+(System.currentTimeMillis()-beg)+" ms "+url);
        	// end is taken after the first log line, so the second timing also includes that
        	// logging call.
        	long end=System.currentTimeMillis();
        	String myCookies;
        	try {
	        	List<Cookie> cookies=getClient().getCookieStore().getCookies();
	        	if (cookies!=null)
	        		myCookies=""+cookies.size();
	        	else
	        		myCookies="null:"+responseSetCookies.size();
	        	for (int j=0;cookies!=null && j<cookies.size();j++) {
	        		Cookie myCookie=cookies.get(j);
	        		myCookies+=":"+myCookie.toString();
	        	}
        	} catch(Exception ex) {
        		myCookies="Error: "+ex.getMessage();
        		ex.printStackTrace();
        	}
    		FileLogger.log(TAG,"Cookies: "+myCookies+" "+(end-beg)+" ms "+url);
        }		
	}
	/**
	 * Debug-only dump of the pool's current connection count and every response header, one log
	 * line per header.
	 */
	private void log(final String url,long beg,HttpResponse resp) {
        if (Globals.debug) {
        	FileLogger.log(TAG, "Connections: "+connMan.getConnectionsInPool()+" "+url);
        	Header[] headers=resp.getAllHeaders();
        	for (int i=0;i<headers.length;i++) {
        		Header h=headers[i];
        		FileLogger.log(TAG, "Header: "+h.getName()+":"+h.getValue());
        	}
        }
	}

	/**
	 * Reads the raw body and collapses whitespace between tags. The bytes are decoded with the
	 * platform default charset, not UTF-8. Example: "<a>\r\n  <b>" becomes "<a><b>"; text inside a
	 * tag, such as "<a> x </a>", keeps its spaces because the run must sit between ">" and "<".
	 */
	public String readUrlStrip(final String myurl) throws Exception {
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() >= 300) {
                    throw new IOException(statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
                }
                HttpEntity entity = response.getEntity();
                if (entity!=null) {
                	byte buffer[]=new byte[1024];
                	ByteArrayOutputStream out=new ByteArrayOutputStream();
                	InputStream in=entity.getContent();
                	int len;
    	            // read returns -1 at end of stream, which ends the loop; a 0-length read would
    	            // also end it.
    	            while ((len = in.read(buffer)) > 0) {
    	                out.write(buffer, 0, len);
    	            }
    	            in.close();
    	            out.close();
                	String s=new String(out.toByteArray());
                	// The character class holds the listed space characters plus newline and
                	// carriage return; tabs are not in it and survive.
                	s = s.replaceAll(">[  \n\r]*<", "><");
                	return s;
                } else
                	return null;
            }
        };
        // No debug start line or timing log here, unlike the other read methods.
        String responseBody=getClient().execute(new HttpGet(myurl), responseHandler,httpContext);
        return responseBody;
	}
    
    /**
     * Fills list with pages parsed from the XML at myurl, first trying the gzip copy at myurl +
     * ".gz" and falling back to the plain URL when that attempt fails in any way. Returns "" after
     * a parse, or null when the response has no entity.
     */
    public synchronized String readXML(final String myurl,final PageList list) throws Exception {
        final String gzipurl=myurl+".gz";
        // beg is shared by both handlers and both log calls, so reported times on the fallback
        // path include the failed gzip attempt.
        final long beg=System.currentTimeMillis();
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() >= 300) {
                    throw new IOException(myurl+":"+statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
                }
                HttpEntity entity = response.getEntity();
                if (entity!=null) {
                	InputStream in=entity.getContent();
        	        System.out.println("digiPaper.xml url done "+(System.currentTimeMillis()-beg)+"ms");
        	        long beg1=System.currentTimeMillis();
        	        try {
		            	// UnicodeReader wraps the raw stream before parsing; a parse failure on
		            	// this plain path is only logged, so the method still returns "" and list
		            	// may be partly filled.
		            	EPaperSAXTotalParser.getInstance().get(new UnicodeReader(new BufferedInputStream(in)),list);
        	        } catch(Throwable e) {
        	        	FileLogger.log(e);
        	        	e.printStackTrace();
        	        }
        	        System.out.println("digiPaper.xml url parsing done "+(System.currentTimeMillis()-beg1)+"ms");
        	        try {
        	        	in.close();
        	        } catch(Exception e) {}
        	        return "";
                } 
                return null;
            }
        };
        ResponseHandler<String> gzipHandler = new ResponseHandler<String>() {
            public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() >= 300) {
                    throw new IOException(gzipurl+":"+statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
                }
                HttpEntity entity = response.getEntity();
                if (entity!=null) {
        	        System.out.println("digiPaper.xml.gz url done "+(System.currentTimeMillis()-beg)+"ms");
        	        long beg1=System.currentTimeMillis();
                	long size=0;
                	InputStream in=entity.getContent();
        	        try {
        	        	// The gzip stream is unpacked on the fly inside the reader chain, so the
        	        	// whole document is never held compressed in memory.
        	        	UnicodeReader uu=new UnicodeReader(new GZIPInputStream(new BufferedInputStream(in)));
		            	EPaperSAXTotalParser.getInstance().get(uu,list);
		            	size=uu.getLength();        	                            
        	        } catch(Throwable e) {
        	        	FileLogger.log(e);
        	        	throw new IOException(gzipurl+": "+e.getMessage());
        	        }
        	        System.out.println("digiPaper.xml.gz ("+size+" B) url parsing done "+(System.currentTimeMillis()-beg1)+"ms");
        	        try {in.close();} catch(Exception e) {}
        	        return "";
                } 
                return null;
            }
        };
        if (Globals.debug)
        	Log.v(TAG, "start: "+gzipurl);
        try {
	        HttpGet myHttpGet=new HttpGet(gzipurl);
	        String responseBody=getClient().execute(myHttpGet, gzipHandler,httpContext);
	        log(gzipurl, beg);
	        return responseBody;
        } catch(Exception ex) {
        	if (Globals.debug)
        		Log.w(TAG, gzipurl+" Error: "+ex.getMessage()+" retrying...");
        	// Pages added by a partly failed gzip parse are dropped first, so the plain parse
        	// starts from an empty page list instead of appending duplicates.
        	list.getPages().clear();
        	HttpGet myHttpGet=new HttpGet(myurl);
	        String responseBody=getClient().execute(myHttpGet, responseHandler,httpContext);
	        log(myurl, beg);
	        return responseBody;
        }
    }
    /**
     * Parses the response at myurl into list with PublicationParser. Returns "" once the parser
     * has run and null when there is no entity; statuses of 300 or more throw IOException.
     */
    public synchronized String readPublications(final String myurl,final VerlagsAuswahl list) throws Exception {
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() >= 300) {
                    throw new IOException(statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
                }
                HttpEntity entity = response.getEntity();
                if (entity!=null) {
                	InputStream in=entity.getContent();
        	        try {
		                PublicationParser.getInstance().get(new BufferedInputStream(in),list);
        	        } catch(Throwable e) {
        	        	FileLogger.log(e);
        	        	e.printStackTrace();
        	        }
                	// Closing the content stream also lets the handler-based execute release the
                	// connection without reading leftovers twice.
                	try {in.close();} catch(Exception e) {}
                	return "";
                } 
                return null;
            }
        };
        if (Globals.debug)
        	Log.v(TAG, "start: "+myurl);
        long beg=System.currentTimeMillis();
        HttpGet myHttpGet=new HttpGet(myurl);
        String responseBody=getClient().execute(myHttpGet, responseHandler,httpContext);
        log(myurl, beg);
        return responseBody;
    }
    /**
     * Same fetch-and-parse contract as readPublications, with RSSParser filling the given RSSFeed.
     */
    public synchronized String readRSS(final String myurl,final RSSFeed list) throws Exception {
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() >= 300) {
                    throw new IOException(statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
                }
                HttpEntity entity = response.getEntity();
                if (entity!=null) {
                	InputStream in=entity.getContent();
        	        try {
		                RSSParser.getInstance().get(new BufferedInputStream(in),list);
        	        } catch(Throwable e) {
        	        	FileLogger.log(e);
        	        	e.printStackTrace();
        	        }
                	try {in.close();} catch(Exception e) {}
                	return "";
                } 
                return null;
            }
        };
        if (Globals.debug)
        	Log.v(TAG, "start: "+myurl);
        long beg=System.currentTimeMillis();
        HttpGet myHttpGet=new HttpGet(myurl);
        String responseBody=getClient().execute(myHttpGet, responseHandler,httpContext);
        log(myurl, beg);
        return responseBody;
    }
    /**
     * Fills the string list through ObjectListParser. Unlike the synchronized readers above, this
     * one can run concurrently with other calls on the same instance.
     */
    public String readObjects(final String myurl,final ArrayList<String> list) throws Exception {
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() >= 300) {
                    throw new IOException(statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
                }
                HttpEntity entity = response.getEntity();
                if (entity!=null) {
                	InputStream in=entity.getContent();
        	        try {
		                ObjectListParser.getInstance().get(new BufferedInputStream(in),list);
        	        } catch(Throwable e) {
        	        	FileLogger.log(e);
        	        	e.printStackTrace();
        	        }
                	try {in.close();} catch(Exception e) {}
                	return "";
                } 
                return null;
            }
        };
        if (Globals.debug)
        	Log.v(TAG, "start: "+myurl);
        long beg=System.currentTimeMillis();
        HttpGet myHttpGet=new HttpGet(myurl);
        String responseBody=getClient().execute(myHttpGet, responseHandler,httpContext);
        log(myurl, beg);
        return responseBody;
    }
    /**
     * Fills list with publication lists via PublisherListParser; parse failures are logged and
     * leave list as far as it got.
     */
    public String readPublisherList(final String myurl,final ArrayList<PublicationList> list) throws Exception {
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() >= 300) {
                    throw new IOException(statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
                }
                HttpEntity entity = response.getEntity();
                if (entity!=null) {
                	InputStream in=entity.getContent();
        	        try {
		                PublisherListParser.getInstance().get(new BufferedInputStream(in),list);
        	        } catch(Throwable e) {
        	        	FileLogger.log(e);
        	        	e.printStackTrace();
        	        }
                	try {in.close();} catch(Exception e) {}
                	return "";
                } 
                return null;
            }
        };
        if (Globals.debug)
        	Log.v(TAG, "start: "+myurl);
        long beg=System.currentTimeMillis();
        HttpGet myHttpGet=new HttpGet(myurl);
        String responseBody=getClient().execute(myHttpGet, responseHandler,httpContext);
        log(myurl, beg);
        return responseBody;
    }
    /**
     * Same as readPublisherList but parses with PublisherFirstContainerParser into the same kind
     * of list.
     */
    public String readPublisherFirstList(final String myurl,final ArrayList<PublicationList> list) throws Exception {
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() >= 300) {
                    throw new IOException(statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
                }
                HttpEntity entity = response.getEntity();
                if (entity!=null) {
                	InputStream in=entity.getContent();
        	        try {
		                PublisherFirstContainerParser.getInstance().get(new BufferedInputStream(in),list);
        	        } catch(Throwable e) {
        	        	FileLogger.log(e);
        	        	e.printStackTrace();
        	        }
                	try {in.close();} catch(Exception e) {}
                	return "";
                } 
                return null;
            }
        };
        if (Globals.debug)
        	Log.v(TAG, "start: "+myurl);
        long beg=System.currentTimeMillis();
        HttpGet myHttpGet=new HttpGet(myurl);
        String responseBody=getClient().execute(myHttpGet, responseHandler,httpContext);
        log(myurl, beg);
        return responseBody;
    }
    
    /**
     * Parses one publication list document into the given PublicationList via
     * PublicationListParser.
     */
    public String readPublicationList(final String myurl,final PublicationList list) throws Exception {
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() >= 300) {
                    throw new IOException(statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
                }
                HttpEntity entity = response.getEntity();
                if (entity!=null) {
                	InputStream in=entity.getContent();
        	        try {
		                PublicationListParser.getInstance().get(new BufferedInputStream(in),list);
        	        } catch(Throwable e) {
        	        	FileLogger.log(e);
        	        	e.printStackTrace();
        	        }
                	try {in.close();} catch(Exception e) {}
                	return "";
                } 
                return null;
            }
        };
        if (Globals.debug)
        	Log.v(TAG, "start: "+myurl);
        long beg=System.currentTimeMillis();
        HttpGet myHttpGet=new HttpGet(myurl);
        String responseBody=getClient().execute(myHttpGet, responseHandler,httpContext);
        log(myurl, beg);
        return responseBody;
    }
    /**
     * Fills list with editions parsed by ReleaseListParser, using the shared status check and
     * swallow-on-parse-error handling.
     */
    public String readReleaseList(final String myurl,final ArrayList<PublicationList.Edition> list) throws Exception {
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() >= 300) {
                    throw new IOException(statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
                }
                HttpEntity entity = response.getEntity();
                if (entity!=null) {
                	InputStream in=entity.getContent();
        	        try {
		                ReleaseListParser.getInstance().get(new BufferedInputStream(in),list);
        	        } catch(Throwable e) {
        	        	FileLogger.log(e);
        	        	e.printStackTrace();
        	        }
                	try {in.close();} catch(Exception e) {}
                	return "";
                } 
                return null;
            }
        };
        if (Globals.debug)
        	Log.v(TAG, "start: "+myurl);
        long beg=System.currentTimeMillis();
        HttpGet myHttpGet=new HttpGet(myurl);
        String responseBody=getClient().execute(myHttpGet, responseHandler,httpContext);
        log(myurl, beg);
        return responseBody;
    }

    
    
	/**
	 * Runs PagesPreParser over the response into list. It differs from the other readers in two
	 * ways: a missing entity yields the string "null" instead of null, and a parse failure is
	 * rethrown as IOException carrying only the original message.
	 */
	public synchronized String preReadPages(final String myurl,final PageList list) throws Exception {
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
            public String handleResponse(HttpResponse response) throws HttpResponseException, IOException {
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() >= 300) {
                    throw new IOException(statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
                }
                String ret="";
                HttpEntity entity = response.getEntity();
                if (entity==null)
                	ret="null";
                else {
                	InputStream in=entity.getContent();
        	        try {
		                PagesPreParser.getInstance().get(new BufferedInputStream(in),list);
        	        } catch(Throwable e) {
        	        	throw new IOException(e.getMessage());
        	        }
                	try {
                		in.close();
                	} catch(Exception e) {}
                } 
                return ret;
            }
        };
        if (Globals.debug)
        	Log.v(TAG, "start: "+myurl);
        long beg=System.currentTimeMillis();
        HttpGet myHttpGet=new HttpGet(myurl);
        String responseBody=getClient().execute(myHttpGet, responseHandler,httpContext);
        log(myurl, beg);
        return responseBody;
    }

    /**
     * Downloads url into filename and returns 0 on success or 1 on any failure; it never throws
     * despite its signature, since every Throwable is caught. The body goes into a temporary file
     * that is renamed to filename only after it is fully written and closed, so filename never
     * holds a half-written download from this method.
     */
    public synchronized int writeToFile(final String url,final String filename) throws FileNotFoundException {
        int ret=0;
        long beg=System.currentTimeMillis();        
        if (Globals.debug)
        	Log.v(TAG, "start: "+url);
        // The method lock covers one instance; this extra lock on the shared literal serializes
        // writeToFile across all instances as well.
        synchronized (PAGES) {
            // The temp suffix is the current thread id, e.g. thread 12 writing "p1.jpg" uses
            // "p1.jpg.12".
            String tmpName=String.valueOf(Thread.currentThread().getId());
            OutputStream out=null;
        	try {
	        	out=new BufferedOutputStream(new FileOutputStream(filename+"."+tmpName));
	            HttpGet myHttpGet=new HttpGet(url);
	            // Plain execute without a handler, so this code must itself consume or close the
	            // entity to return the connection to the pool.
	            HttpResponse resp=getClient().execute(myHttpGet,httpContext);
	            HttpEntity ent=resp.getEntity();
	            StatusLine statusLine = resp.getStatusLine();
	            if(statusLine.getStatusCode() >= 300) {
	            	// The body is consumed before throwing so the connection goes back to the pool
	            	// even on an error status.
	            	if (ent!=null) ent.consumeContent();
	                throw new IOException(statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
	            }
	    	    // A null entity makes this line throw, which the catch below counts as an ordinary
	    	    // failure.
	    	    InputStream in=ent.getContent();
	            int len;
	            int lentot=0;
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	                lentot+=len;
	            }
	            in.close();
	            out.close();
	            (new File(filename+"."+tmpName)).renameTo(new File(filename));
	            System.out.println(tmpName+" "+filename+" ("+lentot+") done");
	            log(url, beg);
        	} catch(Throwable e) {
        		// On failure the partial temp file is closed and deleted; filename itself is left
        		// as it was before the call.
        		IOUtilities.closeStream(out);
        		new File(filename+"."+tmpName).delete();
        		if (Globals.debug)
        			Log.w(TAG, "Error:  "+url+":"+e.getMessage());
        		System.err.println(url+" :"+e.getMessage());
        		ret++;
        	}
        }
        return ret;
    }
    /**
     * Copies the body of url into out1 and returns 0 on success, 1 on failure. On success the
     * wrapping BufferedOutputStream is closed, which closes out1 as well, so the caller must not
     * write to out1 afterwards. Only Exceptions are caught here; Errors propagate.
     */
    public synchronized int writeToStream(final String url,OutputStream out1) throws FileNotFoundException {
        int ret=0;
        long beg=System.currentTimeMillis();        
        if (Globals.debug)
        	Log.v(TAG, "start: "+url);
        try {
            OutputStream out=new BufferedOutputStream(out1);
            HttpGet myHttpGet=new HttpGet(url);
            HttpResponse resp=getClient().execute(myHttpGet,httpContext);
            HttpEntity ent=resp.getEntity();
            StatusLine statusLine = resp.getStatusLine();
            if(statusLine.getStatusCode() >= 300) {
            	// The error body is drained before throwing so the pooled connection can be
            	// reused.
            	if (ent!=null) ent.consumeContent();
                throw new IOException(statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
            }
    	    InputStream in=ent.getContent();
            byte buffer[]=new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
            log(url, beg);
        } catch(Exception e) {
            if (Globals.debug)
            	Log.w("Loader", "Error:  "+url+":"+e.getMessage());
            ret++;
        }
        return ret;
    }
    /**
     * Adds one zip entry named filename holding the body of url and returns a status-like code: 0
     * on success, 404 for any status from 300 to 498, the status itself for 499 or above, and 1
     * for other failures. Examples: 403 gives 404, 503 gives 503, a timeout gives 1.
     */
    public int writeTo(ZipOutputStream out,final String url,final String filename) {
        int ret=0;
        try {
            ZipEntry entry=new ZipEntry(filename);
            // The entry is opened before the request is made, so it is already in the archive when
            // the download fails.
            out.putNextEntry(entry);
            HttpGet myHttpGet=new HttpGet(url);
            HttpResponse resp=getClient().execute(myHttpGet,httpContext);
            StatusLine statusLine = resp.getStatusLine();
            if(statusLine.getStatusCode() >= 300) {
            	if (statusLine.getStatusCode()<499) {
            		ret=404;
            	} else {
            		ret=statusLine.getStatusCode();
            	}
            	if (resp.getEntity()!=null) resp.getEntity().consumeContent();
                throw new IOException(statusLine.getStatusCode() + " not found");
            }
            HttpEntity ent=resp.getEntity();
    	    InputStream in=ent.getContent();
            byte buffer[]=new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.closeEntry();
            in.close();
        } catch(Throwable e) {
        	// A failure whose message contains "Entry already exists" counts as success (0), so
        	// adding the same filename twice is not reported as an error.
        	if (e.getMessage()!=null && e.getMessage().indexOf("Entry already exists")>=0) {
        		Log.w("Loader", "Error:  "+url+":"+e.getMessage());
        		ret=0;
        	} else {
	            if (Globals.debug)
	            	Log.w(TAG, "Error:  "+url+":"+e.getMessage());
	            System.err.println(url+" :"+e.getMessage());
	            // Keeps a code already set from the status line; only failures before or after
	            // that check fall back to 1.
	            if (ret==0)
	            	ret=1;
        	}
        }
        return ret;
    }
    /**
     * Scans the zip file at path entry by entry and returns the first entry named name as a string
     * decoded with the platform default charset, or "" when no entry matches. The file is opened
     * on each call and closed in finally, even when reading fails.
     */
    public String readElement(final String path,final String name) throws IOException {
    	String ret="";
    	ZipInputStream in=new ZipInputStream(new BufferedInputStream(new FileInputStream(path)));
        try {
	    	while (true) {
	    		ZipEntry entry=in.getNextEntry();
	    		if (entry==null)
	    			break;
	    		// Entries with a null or empty name are reported and skipped without reading their
	    		// data.
	    		if (entry.getName()==null || entry.getName().length()==0) {
	            	System.err.println("connot read zip: "+entry);    		
	    		} else {
		    		if (entry.getName().equals(name)) {
		    			ByteArrayOutputStream out=new ByteArrayOutputStream();
		    			byte[] buffer=new byte[1024];
		    			int len;
		    			// ZipInputStream.read stops at the end of the current entry, so this
		    			// copies just the matching entry's bytes.
		    			while ((len = in.read(buffer)) > 0) {
		    				out.write(buffer, 0, len);
		    			}
		    			out.close();
		    			ret=new String(out.toByteArray());
		    			break;
		    		}
	    		}
	    	}
        } finally {
        	in.close();
        }
    	return ret;
    }
    /**
     * Like readElement, but decodes the matching entry as an image; returns null when no entry
     * matches or BitmapFactory cannot decode the bytes.
     */
    public Bitmap readBitmap(final String path,final String name) throws IOException {
    	Bitmap ret=null;
    	ZipInputStream in=new ZipInputStream(new BufferedInputStream(new FileInputStream(path)));
        try {
        	for(;;) {
	    		ZipEntry entry=in.getNextEntry();
	    		if (entry==null)
	    			break;
	    		if (entry.getName()==null || entry.getName().length()==0) {
	            	System.out.println("connot read zip: "+entry);
	    		}
	    		if (entry.getName().equals(name)) {
	    			ByteArrayOutputStream out=new ByteArrayOutputStream();
	    			byte[] buffer=new byte[1024];
	    			int len;
	    			while ((len = in.read(buffer)) > 0) {
	    				out.write(buffer, 0, len);
	    			}
	    			out.close();
	    			// The entry is buffered fully in memory first, and the bitmap is decoded from
	    			// that byte array rather than from the zip stream.
	    			ByteArrayInputStream is=new ByteArrayInputStream(out.toByteArray());
	    			ret=BitmapFactory.decodeStream(is);
	    			break;
	    		}
        	}
        } finally {
        	in.close();
        }
    	return ret;
    }
    /**
     * Fetches url and decodes the body as an image without checking the status, so an error page
     * yields whatever BitmapFactory makes of it, usually null.
     */
    public Bitmap loadBitmap(final String url) throws ClientProtocolException, IOException {
        if (Globals.debug)
        	Log.v(TAG, "start: "+url);
        HttpGet myHttpGet=new HttpGet(url);
        HttpEntity ent=getClient().execute(myHttpGet, httpContext).getEntity();
	    InputStream in=ent.getContent();
	    Bitmap ret=BitmapFactory.decodeStream(in);
	    // Closing the content stream releases the pooled connection because no response handler
	    // does it here.
	    in.close();
	    return ret;
    }	
    @Override
    public void finalize() {
    	try {
    		super.finalize();
    		if (client!=null) {
    		}
    		client=null;
    	} catch(Throwable e) {
    		System.err.println("finalize: "+e.getMessage());
    		e.printStackTrace();
    	}
    }
    /**
     * Builds a separate DefaultHttpClient with its own connection manager, independent of the
     * shared pool from getClient, using a 3000 ms connect timeout and a 15000 ms read timeout.
     */
    public class HttpClientProvider {
        private static final int CONNECTION_TIMEOUT = 3000;
        private static final int SO_TIMEOUT = 15000;
        /**
         * The incoming argument is overwritten at once by the "http.agent" system property; the
         * fixed fallback string is used only when that property is empty.
         */
        private String getUserAgent(String userAgent) {
            userAgent=System.getProperty("http.agent");
            if (userAgent.length()==0)
                userAgent = "Mozilla/5.0 (Linux; U; Android 1.0; en-us; generic) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2";
            if (Globals.debug)
            	Log.v(TAG, "UserAgent: "+userAgent);
            return userAgent;
        }
     
        public DefaultHttpClient get() {
            DefaultHttpClient client = new DefaultHttpClient() {
                @Override
                protected ClientConnectionManager createClientConnectionManager() {
                    SchemeRegistry registry = new SchemeRegistry();
                    registry.register(
                            new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    registry.register(new Scheme("https", getHttpsSocketFactory(), 443));
                    HttpParams params = getParams();
                    HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
                    HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
                    HttpProtocolParams.setUserAgent(params, getUserAgent(HttpProtocolParams.getUserAgent(params)));
                    return new ThreadSafeClientConnManager(params, registry);
                }
     
                // From FROYO on, uses the platform factory with a 2000 ms handshake timeout and an
                // SSL session cache bound to Globals.main. Older platforms, or any Throwable while
                // building it, fall back to the default SSLSocketFactory.
                protected SocketFactory getHttpsSocketFactory() {
                	SSLSocketFactory httpSocketFactory;
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                            SSLSessionCache sslSession = new SSLSessionCache(Globals.main);
                            httpSocketFactory=SSLCertificateSocketFactory.getHttpSocketFactory(
                                    2000 /* handshake timeout */, 
                                    sslSession);
                        } else
                        	httpSocketFactory=SSLSocketFactory.getSocketFactory();
                    } catch (Throwable e) {
                        Log.e("HttpClientProvider", 
                                "Unable to use android.net.SSLCertificateSocketFactory to get a SSL session caching socket factory, falling back to a non-caching socket factory", 
                                e);
                        httpSocketFactory=SSLSocketFactory.getSocketFactory();
                    }
                	return httpSocketFactory;
                }
            };
            return client;
        }
    }
    /**
     * Request interceptor that attaches credentials before any challenge arrives. It acts only
     * when the target auth state has no scheme yet and the context holds a "preemptive-auth"
     * scheme, which getClient stores only when a system user is configured.
     */
    static class PreemptiveAuth implements HttpRequestInterceptor {
        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
            /* If no auth scheme available yet, try to initialize it preemptively */
            AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
            if (authState.getAuthScheme() == null) {
                AuthScheme authScheme =(AuthScheme) context.getAttribute("preemptive-auth");
                CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
                HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                if (authScheme != null) {
                    // Credentials are looked up for the request's host and port; the any-host
                    // scope registered in getClient matches every host, so the HttpException below
                    // fires only when no credentials were registered.
                    Credentials creds = credsProvider.getCredentials(new AuthScope(targetHost.getHostName(),targetHost.getPort()));
                    if (creds == null) {
                        throw new HttpException("No credentials for preemptive authentication");
                    }                
                    authState.setAuthScheme(authScheme);
                    authState.setCredentials(creds);
                }
            } 
        }
    }
    /**
     * Proxy authentication handler that keeps the default challenge parsing and scheme selection
     * and only changes how a 407 is detected and answered.
     */
    static class MyAuthenticationHandler extends DefaultProxyAuthenticationHandler {
    	/**
    	 * Kept so the dialog's OK button can add a request interceptor to the client that owns
    	 * this handler.
    	 */
    	DefaultHttpClient httpclient=null;
    	public MyAuthenticationHandler(DefaultHttpClient client) {
    		httpclient=client;
    	}
    	@Override
    	public Map<String, Header> getChallenges(HttpResponse response,HttpContext context) throws MalformedChallengeException {
    		return super.getChallenges(response, context);
    	}
    	@Override
    	public boolean isAuthenticationRequested(HttpResponse response,HttpContext context) {
    		// ret starts as the default handler's verdict; the 407 branch below forces it to true.
    		boolean ret=super.isAuthenticationRequested(response, context);
    		// The dialog is raised only for a 407 while no dialog is pending. The method does not
    		// wait for the user: it returns at once, and whatever is typed takes effect only for
    		// requests sent after OK is pressed.
    		if (response.getStatusLine()!=null && response.getStatusLine().getStatusCode()==407 && !DPMReader.proxyConnect) {
    			final Dialog dialog=new Dialog(VerlagActivity.Starter);
    			dialog.setContentView(R.layout.login);
    			dialog.setTitle("Proxy");
    			// Set before the dialog is shown so that 407 responses to concurrent requests fall
    			// through to the else branch instead of opening more dialogs.
    			DPMReader.proxyConnect=true;
    			final EditText user= dialog.findViewById(R.id.username);
    			final EditText passwort =dialog.findViewById(R.id.password);
    			// Prefills the user name from credentials already held in the proxy auth state;
    			// the password field is always left empty.
    			AuthState authStateOld=(AuthState)context.getAttribute(ClientContext.PROXY_AUTH_STATE);
    			if (authStateOld!=null && authStateOld.getCredentials()!=null) {
    				if (authStateOld.getCredentials().getUserPrincipal()!=null) {
    					user.setText(authStateOld.getCredentials().getUserPrincipal().getName());
    				}
    			}
    	
    			Button dialogButton = dialog.findViewById(R.id.OK);
    			dialogButton.setOnClickListener(new View.OnClickListener() {
    	
    				public void onClick(View v) {
    					// Each OK press appends a new interceptor that writes these credentials
    					// into the proxy auth state before every later request. Appended
    					// interceptors run in order, so the most recently entered credentials
    					// overwrite older ones.
    					final Credentials cred=new UsernamePasswordCredentials(user.getText().toString(),passwort.getText().toString());
    					httpclient.addRequestInterceptor(new HttpRequestInterceptor() {
    						public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
    							AuthState authState=(AuthState)context.getAttribute(ClientContext.PROXY_AUTH_STATE);
    							try {
    								authState.setCredentials(cred);
    								Log.i("Proxy","added Credential: "+(cred.getUserPrincipal()));
    							} catch(Throwable e) {
    								Log.e("Proxy","process: "+e.getMessage());
    							}
    						}									
    					});
    					dialog.dismiss();
    				}
    			});
    			Button dialogButton2 = dialog.findViewById(R.id.cancel);
    			dialogButton2.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					dialog.dismiss();
    				}
    			});
    			// The dialog is built on the calling HTTP thread, but showing it is posted to the
    			// UI thread of VerlagActivity.Starter.
    			VerlagActivity.Starter.runOnUiThread(new Runnable() {
    				public void run() {
    					dialog.show();
    				}
    			});
    			Log.i("Proxy","got response: "+ret+" "+(response.getStatusLine()!=null?response.getStatusLine().getStatusCode():"null"));
    			// Reporting true makes HttpClient treat the 407 as an auth challenge and try the
    			// proxy credentials it currently has.
    			ret=true;
    		} else if (response.getStatusLine()!=null && response.getStatusLine().getStatusCode()>299) {
    			Log.i("Proxy","got response: "+ret+" "+response.getStatusLine().getStatusCode());
    			// A 401 clears the pending flag, so the next 407 can show the login dialog again.
    			if (response.getStatusLine().getStatusCode()==401) {
        			DPMReader.proxyConnect=false;    				
        		}
    		}
    		return ret;
    	}
    	@Override
    	public AuthScheme selectScheme(Map<String, Header> arg0, HttpResponse arg1,HttpContext arg2) throws AuthenticationException {
    		return super.selectScheme(arg0, arg1, arg2);
    	}
    }
}
