/*
 * Maps integer error codes to message text held in one process-wide table. The private
 * constructor, reached through the synchronized getInstance, seeds seven built-in messages. init
 * then parses an XML list, from a caller's stream or from the bundled asset, and
 * setExceptionCodeToMsgMapping merges further pairs. Every source writes into the same static map,
 * so a later load replaces an earlier message for the same code, and code2String reads whatever is
 * there at call time.
 */
package com.pax.commonlib.exception;

import android.content.Context;

import com.pax.commonlib.log.AppDebug;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExceptionCodeParser {

	/**
	 * Static, so every load and lookup shares one table; it is a plain HashMap, and only
	 * getInstance is synchronized.
	 */
	private static HashMap<Integer, String> codeMessages = new HashMap<Integer, String>();
	private static ExceptionCodeParser instance;
	private static Context context;
	
	
	private void initDefaultMessages(){
		codeMessages.put(-131073,  "通讯错误-连接失败");
		codeMessages.put(-131074,  "通讯错误-发送失败");
		codeMessages.put(-131075,  "通讯错误-接收失败");
		codeMessages.put(-131076,  "通讯错误-拆链失败");
		codeMessages.put(-131077, "通讯错误-HTTP GET失败");
		codeMessages.put(-131078, "通讯错误-HTTP POST失败");
		codeMessages.put(-131079, "通讯错误-取消操作");
	}
	
	private ExceptionCodeParser(){
		initDefaultMessages();
	}
	
	public static synchronized ExceptionCodeParser getInstance(){
		if(instance == null)
			instance = new ExceptionCodeParser();
		return instance;
	}
	
	public void init(Context context){
		this.context = context;
		// Passing null makes loadFromXml open the bundled asset through the context, which is why
		// the context is stored first.
		loadFromXml(null);
	}
	
	public void init(Context context, InputStream exceptionCodeToMsgStream){
		this.context = context;
		loadFromXml(exceptionCodeToMsgStream);
	}
	
	//入参用于将不同的错误码映射信息传入，以key/value的方式传入
	// key为错误码, value为不同的语言对应的错误信息
	public void setExceptionCodeToMsgMapping(HashMap<Integer, String> map){
		if(map != null){
			for(Iterator<Map.Entry<Integer, String>> iter = map
					.entrySet().iterator(); iter
					.hasNext();) {
				Map.Entry<Integer, String> entry = iter.next();
				// Existing codes are replaced, so a caller's mapping wins over both the defaults
				// and the XML for the same code.
				codeMessages.put(entry.getKey(), entry.getValue());
			}
		}
	}
	
	public String code2String(int code){
		String ret = codeMessages.get(code);
		// An unknown code still yields text, e.g. 5 gives "Undefined Error Code:(5)", so callers
		// never receive null.
		return (ret != null ? ret : ("Undefined Error Code:(" + code + ")"));
	}
	
	private static boolean loadFromXml(InputStream exceptionCodeToMsgStream){
		DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
		// refuse DOCTYPE declarations so no external entities get resolved; ignored where unsupported
		try {
			docFact.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
		}
		docFact.setExpandEntityReferences(false);
        DocumentBuilder docBuidler = null;
        Document doc = null;
        InputStream is = exceptionCodeToMsgStream;
        
        if(is == null){
	        try{
				is = context.getAssets().open("exceptioncode_list.xml");
	        }catch (Exception e) {
	        	AppDebug.w("ExceptionCodeParser", "open exceptioncode_list.xml failed!");
	        	return false;
	        }
        }
        
        try {
            docBuidler = docFact.newDocumentBuilder();
            doc = docBuidler.parse(is);
            Element root = doc.getDocumentElement();     
            NodeList nodes = root.getElementsByTagName("err");
            for(int i=0; i < nodes.getLength(); i++)
            {
              Element element = (Element)nodes.item(i);
              String code = element.getAttribute("code");
              // The code attribute is read as hexadecimal, so "-20001" becomes -131073. A value
              // that fails to parse ends the loop in the catch below. Entries stored before it
              // stay in the map, and the method returns false.
              Integer iCode = Integer.parseInt(code, 16);
              String message = element.getAttribute("message");
              codeMessages.put(iCode, message);
            }
            return true;
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            // The asset opened here is closed; a stream given by the caller stays open.
            if (exceptionCodeToMsgStream == null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        
        return false;
	}
}
