/*
 * Serves preset audio samples over HTTP while showing the machine's address in a small Processing
 * window. setup loads the background and font, reads the local host address and starts HttpServer.
 * HttpServer accepts connections on port 4344 and hands each one to its own HttpRequestHandler
 * thread. A GET for "/" answers with one preset line per valid folder under ./samples, as chosen
 * by listSampleDir and correctFilesInDirectory. A GET for /name?n streams samples/name/n.wav. draw
 * repaints the background and the address every frame.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class ThumpUploader extends PApplet {
	
	
	/**
	 * Local host address drawn in the window; it stays empty when the lookup fails.
	 */
	String ip;
	PImage bg;
	
	PFont myFont;
	
	HttpServer webServer;
	
	public void setup() {
		size(500, 200);
		bg=loadImage("bg.jpg");
		
		ip=getIP();
		
		println("IP: "+ip);
		loadAFont();
		// The server runs on its own thread, so setup returns and drawing starts while connections
		// are awaited.
		startWebServer();
		
	}
	
	public void draw() {
		background(0);
		image(bg, 0, 0);
		
		fill(255);
	
		text(ip, 150, 180);
	}
	
	/**
	 * Takes the address from InetAddress.getLocalHost. On UnknownHostException it returns an empty
	 * string, so the window shows no address.
	 */
	public String getIP() {
		String address="";
	    try {
	        InetAddress currentIPAddress = InetAddress.getLocalHost();
	        address=currentIPAddress.getHostAddress();
	    } catch (UnknownHostException e) {

	    }
	    return address;

	}
	
	public void loadAFont() {
		// Create the font
		myFont = createFont("Arial", 30);
		textFont(myFont);
	}
	
	
	
	/**
	 * Linear exact-match search; each entry must be non-null, since equals is called on it.
	 */
	public boolean stringInArray(String query, String[] array) {
		for(int i=0; i<array.length; i++) {
			if(array[i].equals(query)) {
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * A folder counts as a preset only if it directly holds 1.wav through 9.wav; other files are
	 * ignored and 0.wav is not required. For example, a folder with only 1.wav to 8.wav fails at
	 * i=9.
	 */
	public boolean correctFilesInDirectory(String path) {
		File dir=new File(path);
		String[] files=dir.list();
		// Not a directory (or unreadable), so it cannot hold a preset
		if(files==null) {
			return false;
		}
		for(int i=1; i<10; i++) {
			if(!stringInArray(i+".wav", files)) {
				return false;
			}
		}
		
		println("Found all files for "+path);
		return true;
	}
	
	/**
	 * Paths are relative to the working directory. Names starting with a dot are skipped, and the
	 * order follows File.list, which promises none.
	 */
	public String[] listSampleDir() {
		File dir = new File("./samples");
	
		if (dir.isDirectory()) {
	
			String[] filesAndDirs = dir.list();
	
			ArrayList<String> filesDirs = new ArrayList<String>();
			
			for(int i=0; i<filesAndDirs.length; i++) {
				if(filesAndDirs[i].indexOf(".")!=0 && correctFilesInDirectory("./samples/"+filesAndDirs[i])) {
					filesDirs.add(filesAndDirs[i]);
				}
			}
			
			String[] folders=new String[filesDirs.size()];
		
			for(int i=0; i<filesDirs.size(); i++) {
				folders[i]=filesDirs.get(i);
			}
			
			return folders;
		
	
	
		}
			// Returns an empty list when ./samples is not a directory.
			return new String[0];
	}

	public void startWebServer() {
		webServer=new HttpServer();
		webServer.start();
	}
	
	public class HttpServer extends Thread {

		
		
		public HttpServer() {
		}
		
		public void run(){
			try {
				// If binding the fixed port fails, the IOException ends run after printing, and no
				// server runs.
				ServerSocket socket = new ServerSocket(4344);
			
			
					    // Each accepted socket gets its own thread, so a long transfer does not
					    // hold up the next accept.
					    while(true) {
					        Socket connection = socket.accept();
					        System.out.println("New connection accepted " +
					        connection.getInetAddress()+":"+connection.getPort());
					        // If the handler constructor fails, the error is printed and the loop
					        // goes on to the next accept.
					        try {
					        	HttpRequestHandler request=new HttpRequestHandler(connection);
					        	Thread thread = new Thread(request);
					            thread.start();
					        } catch(Exception e) {
					        	System.out.println(e);
					        }
					    }
					
				
			} catch (IOException e) {
				System.out.println(e);
			}
			
		}

		

		
	}
	
	class HttpRequestHandler implements Runnable {
		final static String CRLF = "\r\n";
		Socket socket;
		OutputStream output;
		BufferedReader br;
		
		
		
		/**
		 * The streams are opened on the accepting thread, so a failure shows up before any handler
		 * thread exists.
		 */
		public HttpRequestHandler(Socket socket) throws Exception{
			this.socket = socket;
			output=socket.getOutputStream();
			  br = new BufferedReader(new InputStreamReader(
				         socket.getInputStream()));
		}
		
		public void run(){
			try {
				processRequest();
			}catch(Exception e) {
				System.out.println(e);
			}finally {
				// The connection is closed after any return, including a non-GET request that
				// got no reply, and after an exception too.
				try {
					socket.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		private void processRequest() throws Exception {
			
			// Only the request line is read; headers are ignored. At end of stream readLine gives
			// null, which makes the tokenizer throw, and run prints that.
			String requestMessageLine = br.readLine();
			StringTokenizer tokenizedLine = new StringTokenizer(requestMessageLine);
	        FileInputStream fis = null;
	        boolean fileExists = false;
	        if(tokenizedLine.nextToken().equals("GET")){
		        String fileName = tokenizedLine.nextToken();
		        println("Getting file: "+fileName);
		        // The root lists presets as text, one <preset>name</preset> line each, with an
		        // empty body when there are none.
		        if(fileName.equals("/")) {
		        	output.write("HTTP/1.0 200 OK\r\n".getBytes());
					output.write("Server: Thumper Server\r\n".getBytes());
					output.write("Content-Type: text/plain\r\n\r\n".getBytes());
		        
		        	String[] sampleDirs=listSampleDir();
		        	
		        	String xml="";
		        	for(int i=0; i<sampleDirs.length; i++) {
		        		if(sampleDirs[i].indexOf(".")!=0) {
		        			xml+="<preset>"+sampleDirs[i]+"</preset>\n";
		        		}
		        	}
		        	output.write(xml.getBytes());
		        	
		        	
		        	
		        } else {
		        
		        // For example, "/drums?3" gives index 3 and folder "drums". A missing or
		        // non-numeric query gives -1, which falls through to the 404 reply.
		        int index=parameter(fileName);
		        println("Index:::::: "+index);
		        if(index>=0 && index<=9) {
		        	fileName=pathToFileName(fileName);
		        	
		        	println("Looking for: "+fileName);
		        	
		        	
		        	
		        	
		        	try {
		        		// Only encoded spaces are decoded, so "/my%20kit?2" reads samples/my
		        		// kit/2.wav.
		        		fileName=fileName.replaceAll("%20", " ");
		        		// Canonical paths resolve "..", so the stream is opened only for files
		        		// inside samples. For example, "/..?1" resolves to 1.wav beside samples
		        		// and is not opened.
		        		File sampleBase = new File("samples").getCanonicalFile();
		        		File sampleFile = new File("samples/"+fileName+"/"+index+".wav").getCanonicalFile();
		        		if(sampleFile.getPath().startsWith(sampleBase.getPath()+File.separator)) {
		        			fis = new FileInputStream(sampleFile);
		        			fileExists = true;
		        		}
				    } catch (FileNotFoundException e) {
				        e.printStackTrace();
				    } catch (IOException e) {
				        e.printStackTrace();
				    }
		        	
		        	
		        	//List through sample folders and see if you can find this one
		        	String[] sampleDirs=listSampleDir();
		        	// Setting fileExists here is not enough for a reply; the 200 branch also needs
		        	// fis to have been opened.
		        	for(int i=0; i<sampleDirs.length; i++) {
		        		if(sampleDirs[i].equals(fileName)) {
		        			println("Found preset");
		        			
		        			fileExists=true;
		        			break;
		        		}		
		        	}
		        	
		        }
		        
		     
		        
		        // The content length is whatever fis.available() reports before any byte is sent.
		        if(fileExists && fis != null) {
		        	String statusLine="HTTP/1.0 200 OK\r\n";
		            String contentTypeLine="Content-Type: audio/x-wav\r\n";
		
		            String contentLengthLine="Content-Length: "+fis.available()+"\r\n";
		            try {
		            	output.write(statusLine.getBytes());
		            	output.write("Server: Thumper Server\r\n".getBytes());
		            	output.write(contentTypeLine.getBytes());
		            	output.write(contentLengthLine.getBytes());
		            	output.write(CRLF.getBytes());
		            	sendBytes(fis, output);
		            } finally {
		            	// The finally block closes the file even when writing to a disconnected
		            	// client throws.
		            	fis.close();
		            }
		            
		            
		        } else {
		        	output.write("HTTP/1.0 404 Not Found\r\n".getBytes());
		            output.write("Server: fpont simple java httpServer\r\n".getBytes());
		            output.write("Content-Type: text/plain\r\n\r\n".getBytes());
		            output.write("Couldn't find that file\n".getBytes());
		        }
	        }
		}
	}

		
		
		/**
		 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
		 */
		private void sendBytes(FileInputStream fis, OutputStream os) 
		        throws Exception{
		    byte[] buffer = new byte[1024];
		    int bytes = 0;

		    while((bytes = fis.read(buffer)) != -1){
		        os.write(buffer, 0, bytes);
		    }
		}
		
		/**
		 * Gives text/html for .htm or .html names and an empty string for anything else.
		 */
		private String contentType(String filename) {
			if(filename.endsWith(".htm") || filename.endsWith(".html") ){
			      return "text/html";
			}
			return "";
		}
	
		/**
		 * Parses everything after the first '?' as an int. "?3" gives 3; "?", "?x" or no '?' gives
		 * -1. "?-2" gives -2, which the caller's 0 to 9 check rejects.
		 */
		public int parameter(String fileName) {
			if (fileName.indexOf("?") != -1) {
				try {
					String number=fileName.substring(fileName.indexOf("?")+1);
					println("number: "+number);
					return Integer.parseInt(number);
				}catch(Exception e) {
					
				}
			}
			
			return -1;
		}
		
		/**
		 * Drops the first character, the leading slash, and everything from the first '?'. For
		 * example, "/kit?4" becomes "kit".
		 */
		public String pathToFileName(String fileName) {
			fileName=fileName.substring(1);
			if (fileName.indexOf("?") != -1) {
				fileName=fileName.substring(0,fileName.indexOf("?"));
				
			}
			return fileName;
		}
		
		
	}
	
	/**
	 * Passes the class name to PApplet.main, which builds the sketch, runs setup once and then
	 * calls draw every frame.
	 */
	public static void main(String[] args) {
		PApplet.main(new String[] { "--bgcolor=#FFFFFF", "ThumpUploader" });
	}
}
