/*
 * Each call opens a new TLS socket to the gateway on port 443 and writes one newline-terminated
 * text command. The command is a fixed prefix followed by fields, each preceded by its length from
 * PMTools.getLength. It then reads a 3-character reply name, and CommandFactory maps that name to
 * a CMD class that parses the rest of the stream. getSessionFromLogin returns the parsed command
 * or null. signing and socialLogin turn the reply into a boolean and post an ERR, FBL or GPL
 * notification for listeners.
 */
package com.alvovik.peeem.service;

import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.service.protocol.CMD;
import com.alvovik.peeem.service.protocol.CommandFactory;
import com.alvovik.peeem.service.protocol.ERR;
import com.alvovik.peeem.service.protocol.FBL;
import com.alvovik.peeem.service.protocol.GPL;
import com.alvovik.peeem.service.protocol.LOG;
import com.alvovik.peeem.tools.PMLog;
import com.alvovik.peeem.tools.PMNotification;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.ui.login.BaseActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * SessionGetter to log to the service and get a sessionID
 * 
 *
 */

public class SessionGetter {
    
    /** The gateway. */

    private static final String urlGateway = "gateway.messaging.example";
    private static final String testGateway = "test-gateway.example";
    
    /**
     * Post call login and get the sessionID
     *
     * @param login, the login of the caller
     * @param password, the password of the caller
     * @return the cmd (LOG, ERR...)
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static CMD getSessionFromLogin(String login, String password) throws IOException {
    	
    	Math.abs(PMTools.rand.nextInt() % 10);
    	
    	String url = urlGateway;
        
		//Create the SSL socket to the gateway
        SSLContext context = null;
        try {
	        // Use the platform's default trust managers
	        context = SSLContext.getInstance("TLS");
	        context.init(null, null, new SecureRandom());
        }catch (Exception error) {
        }
        
        
        SSLSocket mSocket;
        
        
        // The explicit handshake makes TLS failures surface here as an IOException, which this
        // method throws to its caller.
        mSocket = (SSLSocket) context.getSocketFactory().createSocket(url, 443);
        mSocket.startHandshake();
        
	    DataOutputStream mOutputStream = new DataOutputStream(mSocket.getOutputStream());
        
	    DataInputStream mInputStream = new DataInputStream(mSocket.getInputStream());
        
        //Create the command
	    String cmdS = "LOG17c";
	    // The layout is prefix, login length (width argument 3), login, password length (width 2),
	    // password, then the newline.
	    cmdS += PMTools.getLength(login, 3);
	    cmdS += login;
	    cmdS += PMTools.getLength(password, 2);
	    cmdS += password;
	    cmdS += "\n";
	    
	    //Post the command
	    mOutputStream.write(cmdS.getBytes());
	    mOutputStream.flush();
	    
	    //Get the action command
	    byte[] commandBuf=new byte[3];
	    // readFully blocks until three bytes arrive. If the stream ends first, it throws
	    // EOFException out of the method.
	    mInputStream.readFully(commandBuf, 0, 3);
	    String action = new String(commandBuf);
	    
        CMD cmd = null;
        
        // An unknown reply name, a failed instantiation and a parse error all give null. Callers
        // cannot tell these cases apart.
        try{
        	Class<?> c = CommandFactory.getCommand(action);
	        cmd = (CMD) c.newInstance();
	        cmd.setStream(mInputStream);
	        cmd.parseCommand();
	        cmd.finishCommand();
        	
        }catch(Exception e){
        	cmd = null;
        }
		return cmd;
    }

    //Try to sign
    
    /**
     * Sends a SIG command with the given credentials on port 443 of the gateway.
     *
     * @param login the login of the user
     * @param password the password of the user
     * @return true, if signing
     */
    public static boolean signing(String login, String password){
    	
    	Math.abs(PMTools.rand.nextInt() % 10);
    	
        String url = urlGateway;
    	
		//Create the SSL socket to the gateway
        SSLContext context = null;
        try {
	        // Use the platform's default trust managers
	        context = SSLContext.getInstance("TLS");
	        context.init(null, null, new SecureRandom());
        }catch (Exception error) {
        }
        
        // Unlike getSessionFromLogin, I/O errors are caught here, so the method returns false
        // instead of throwing.
        try {
        	SSLSocket mSocket = (SSLSocket) context.getSocketFactory().createSocket(url, 443);//443 is http(s)
            
            mSocket.startHandshake();
            
    	    DataOutputStream mOutputStream = new DataOutputStream(mSocket.getOutputStream());
            
    	    DataInputStream mInputStream = new DataInputStream(mSocket.getInputStream());
            
            //Create the command
    	    String cmdS = "SIG17c";
    	    cmdS += PMTools.getLength(login, 3);
    	    cmdS += login;
    	    cmdS += PMTools.getLength(password, 2);
    	    cmdS += password;
    	    cmdS += "\n";
    	    
    	    //Post the command
    	    mOutputStream.write(cmdS.getBytes());
    	    mOutputStream.flush();
    	    
    	    //Get the action command
    	    byte[] commandBuf=new byte[3];
    	    mInputStream.readFully(commandBuf, 0, 3);
    	    String action = new String(commandBuf);
    	    
            CMD cmd = null;
            
            try{
            	Class<?> c = CommandFactory.getCommand(action);
    	        cmd = (CMD) c.newInstance();
    	        cmd.setStream(mInputStream);
    	        cmd.parseCommand();
    	        cmd.finishCommand();
            }catch(Exception e){
            	cmd = null;
            }
            // If sign up went wrong
            if (cmd instanceof ERR) {
            	PMNotification.getInstance().postNotification("ERR", cmd);
            	
            }else if (cmd instanceof LOG){
            	PMMyself.getInstance().setLogin(login);
            	PMMyself.getInstance().setPassword(password);
            	
            	return true;
            	
            }
        } catch (IOException e) {
			e.printStackTrace();
		}
        
     // at this point it is sure that sign in went bad
     return false;
    }
    
    //Try to social login (Facebook and Google login)
    
    /**
     * Sends an FBL or GPL command with the social token on port 443 of the gateway.
     *
     * @param token the token of the social account
     * @param isFacebook not used, the login type is read from BaseActivity
     * @return true, if the social login succeeded
     */
    public static boolean socialLogin(String token,Boolean isFacebook){
    	
    	Math.abs(PMTools.rand.nextInt() % 10);
    	
        String url = urlGateway;
    	
		//Create the SSL socket to the gateway
        SSLContext context = null;
        try {
	        // Use the platform's default trust managers
	        context = SSLContext.getInstance("TLS");
	        context.init(null, null, new SecureRandom());
        }catch (Exception error) {
        }
        
        try {
        	SSLSocket mSocket = (SSLSocket) context.getSocketFactory().createSocket(url, 443);//443 is http(s)
            
            mSocket.startHandshake();
            
    	    DataOutputStream mOutputStream = new DataOutputStream(mSocket.getOutputStream());
            
    	    DataInputStream mInputStream = new DataInputStream(mSocket.getInputStream());
            
            //Create the command
    	    String cmdS = null;
    	    // The command type comes from BaseActivity, not from isFacebook. Facebook is checked
    	    // first, so it wins when both flags are set.
    	    if(BaseActivity.isFacebook)
    	    {
    	    	cmdS = "FBL17c";
    	    	cmdS += PMTools.getLength(token, 3);
    	    	cmdS += token;
    	    	cmdS += "\n";
    	    }
    	    else if(BaseActivity.isGoogle){
    	    	cmdS = "GPL17c";
    	    	cmdS += PMTools.getLength(token, 3);
    	    	cmdS += token;
    	    	cmdS += "\n";
    	    }
    	    // Only the command name is logged, never the token
    	    PMLog.d("Command", cmdS == null ? null : cmdS.substring(0, 3));
    	    
    	    //Post the command
    	    mOutputStream.write(cmdS.getBytes());
    	    mOutputStream.flush();
    	    
    	    //Get the action command
    	    byte[] commandBuf=new byte[3];
    	    mInputStream.readFully(commandBuf, 0, 3);
    	    String action = new String(commandBuf);
    	    
            CMD cmd = null;
            
            try{
            	Class<?> c = CommandFactory.getCommand(action);
    	        cmd = (CMD) c.newInstance();
    	        cmd.setStream(mInputStream);
    	        cmd.parseCommand();
    	        cmd.finishCommand();
            }catch(Exception e){
            	e.printStackTrace();
            	cmd = null;
            }
            // If sign up went wrong
            if (cmd instanceof ERR) {
            	PMNotification.getInstance().postNotification("ERR", cmd);
            	
            }
            else if(cmd instanceof FBL){
            	PMNotification.getInstance().postNotification("FBL", cmd);
            	return true;
            }
            else if(cmd instanceof GPL){
            	PMNotification.getInstance().postNotification("GPL", cmd);
            	return true;
            }
        } catch (IOException e) {
			e.printStackTrace();
		}
        
     // at this point it is sure that sign in went bad
     return false;
    }
}
