package com.torvolia.myesb.connect.progress;

import com.torvolia.myesb.connect.service.AbstractMyESBService;
import com.torvolia.myesb.eaf.pojo.impl.ConnectMessageFactoryImpl;
import com.torvolia.myesb.eaf.pojo.impl.ConnectMessagePartStringImpl;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.AppServerClient;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.ValueHolderFactory;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.exception.ProcessException;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ParamDataType;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ParamInputOuputType;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ProcedureCall;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ProcedureReturn;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.definition.ParameterDefinition;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.definition.ProcedureDefinition;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.holder.ValueHolder;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.mapping.ReturnMapping;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
public class OpenEdgeService extends AbstractMyESBService {
	
	// LOG
	private final Logger log = LoggerFactory.getLogger(OpenEdgeService.class);
	
	// CLIENT
	private AppServerClient appServerClient;
	private Map<String,ProcedureDefinition> procedures = new HashMap<String,ProcedureDefinition>();

	// HELPER
	private ValueHolderFactory valueHolderFactory = new ValueHolderFactory();
	// Constants
	private static final String PROCEDURE_NAME_HEADER = "openedge_procedure_name";
	//Procedure definitions
	private String procedureName;
	private String paramInName;
	private String paramOutName;
	//Connect message parts
	private String messagePartIn = "msgprt0";
	private String messagePartOut = "msgprt0";
	/**
	 * Construct a fully configured OpenEdgeService
	 * @param url AppServer URL, e.g. https://myappserver.example.com/apsv
	 * @param user Username to connect to the APSV
	 * @param password Password to connect to the APSV
	 * @param appServerInfo AppServer information string, e.g. asbroker1
	 * @param service AppServer service, using a PAS instance e.g. IPass1
	 * @param session A non-pooled session id to keep the client connected 
	 */
	public OpenEdgeService(String url, String user, String password, String appServerInfo, String service, int session){
		this(url,user,password,appServerInfo,service,"id",session);
	}
	/**
	 * Construct a fully configured OpenEdgeService
	 * @param url AppServer URL, e.g. https://myappserver.example.com/apsv
	 * @param user Username to connect to the APSV
	 * @param password Password to connect to the APSV
	 * @param appServerInfo AppServer information string, e.g. asbroker1
	 * @param service AppServer service, using a PAS instance e.g. IPass1
	 * @param id The id as a string
	 * @param session A non-pooled session id (has to be int!) to keep the client connected 
	 */
	public OpenEdgeService(String url, String user, String password, String appServerInfo, String service, String id, String session){
		int intSession;
		try {
			intSession = Integer.parseInt(session);
			appServerClient = new AppServerClient(url,user,password,appServerInfo,service,intSession,id,procedures);
		} catch (NumberFormatException e) {
			throw new NumberFormatException("Session parameter must be integer");
		}
	}
	/**
	 * Construct a fully configured OpenEdgeService
	 * @param url AppServer URL, e.g. https://myappserver.example.com/apsv
	 * @param user Username to connect to the APSV
	 * @param password Password to connect to the APSV
	 * @param appServerInfo AppServer information string, e.g. asbroker1
	 * @param service AppServer service, using a PAS instance e.g. IPass1
	 * @param id The id as a string
	 * @param session A non-pooled session id to keep the client connected 
	 */
	public OpenEdgeService(String url, String user, String password, String appServerInfo, String service, String id, int session){
		appServerClient = new AppServerClient(url,user,password,appServerInfo,service,session,id,procedures);
	}


	///////////////////////////////////////////////////
	///////////////// GETTER / SETTER ////////////////
	/////////////////////////////////////////////////
	@ManagedAttribute
	public String getAppServerURL(){
		return appServerClient.getUrl();
	}
	@ManagedAttribute
	public String getUsername() {
		return appServerClient.getUser();
	}
	public String getPassword() {
		return appServerClient.getPassword();
	}
	@ManagedAttribute
	public String getAppServerInfo() {
		return appServerClient.getAppServerInfo();
	}
	@ManagedAttribute
	public String getService() {
		return appServerClient.getService();
	}
	@ManagedAttribute
	public int getSession() {
		return appServerClient.getSession();
	}
	@ManagedAttribute
	public String getProcedureName() {
		return procedureName;
	}
	public void setProcedureName(String procedureName) {
		this.procedureName = procedureName;
	}
	@ManagedAttribute
	public String getParamInName() {
		return paramInName;
	}
	public void setParamInName(String paramInName) {
		this.paramInName = paramInName;
	}
	@ManagedAttribute
	public String getParamOutName() {
		return paramOutName;
	}
	public void setParamOutName(String paramOutName) {
		this.paramOutName = paramOutName;
	}
	@ManagedAttribute
	public String getMessagePartIn() {
		return messagePartIn;
	}
	public void setMessagePartIn(String messagePartIn) {
		this.messagePartIn = messagePartIn;
	}
	@ManagedAttribute
	public String getMessagePartOut() {
		return messagePartOut;
	}
	public void setMessagePartOut(String messagePartOut) {
		this.messagePartOut = messagePartOut;
	}
	
	///////////////////////////////////////////////////
	//////////////// PROCEDURE MGMNT /////////////////
	/////////////////////////////////////////////////
	public void init(){
		addProcedureDefinition(paramInName,paramOutName,procedureName);
	}
	public void addProcedureDefinition(String paramInName, String parmOutName, String procedureName){
		int idx =0;		
		ProcedureDefinition procdef = new ProcedureDefinition();
		Map<String,ParameterDefinition> parameters = new HashMap<>();
		procdef.setName(procedureName);
		if(paramInName != null && paramInName.length() >0 && paramInName.equals(parmOutName)){
			ParameterDefinition paramDef = new ParameterDefinition();
			paramDef.setName(paramInName);
			paramDef.setIndex(idx++);
			paramDef.setInputOuputType(ParamInputOuputType.INPUT_OUTPUT);
			paramDef.setDataType(ParamDataType.CLOB);
			parameters.put(paramDef.getName(),paramDef);
		} else {
			if(paramInName != null && paramInName.length() >0){
				ParameterDefinition paramDef = new ParameterDefinition();				
				paramDef.setName(paramInName);
				paramDef.setIndex(idx++);
				paramDef.setInputOuputType(ParamInputOuputType.INPUT);
				paramDef.setDataType(ParamDataType.CLOB);
				parameters.put(paramDef.getName(),paramDef);
			}
			if(paramOutName != null && paramOutName.length() >0){
				ParameterDefinition paramDef = new ParameterDefinition();				
				paramDef.setName(paramOutName);
				paramDef.setIndex(idx++);
				paramDef.setInputOuputType(ParamInputOuputType.OUTPUT);
				paramDef.setDataType(ParamDataType.CLOB);
				parameters.put(paramDef.getName(),paramDef);
			}
		}
		procdef.setParameters(parameters);
		procedures.put(procedureName,procdef);
		log.debug("Defined procedure : "+procdef.toString());
	}
	
	///////////////////////////////////////////////////
	//////////////// WORKER METHODS //////////////////
	/////////////////////////////////////////////////
	public Object invoke(Object content) throws Exception{
		ConnectMessage connectMessage;
	    ConnectMessage response = null;
		if ((content instanceof ConnectMessage)) {
			connectMessage = (ConnectMessage) content;
			log.debug("Enter ProgressAppService");
		    // Specify the procedure to call
		    ProcedureCall pc = null;
		    if(connectMessage.getStringPropertyValue(PROCEDURE_NAME_HEADER) != null && !connectMessage.getStringPropertyValue(PROCEDURE_NAME_HEADER).equals("")){
		    	log.debug("Overriding procedureName with: " + connectMessage.getStringPropertyValue(PROCEDURE_NAME_HEADER));
		    	addProcedureDefinition(paramInName, paramOutName, connectMessage.getStringPropertyValue(PROCEDURE_NAME_HEADER));
		    	pc = createProcedureCall(connectMessage.getStringPropertyValue(PROCEDURE_NAME_HEADER),paramInName, paramOutName, connectMessage);
		    } else {
		    	pc = createProcedureCall(procedureName,paramInName, paramOutName, connectMessage);
		    }
		    // Execute call on AppServer
			ProcedureReturn pr = appServerClient.runProcedure(pc);
			if(pr==null) throw new Exception("Procedure did not return");
			log.debug("Procedure return : " + pr.toString() );
			if(paramOutName!=null)
				response = createReturnMessage(connectMessage,paramOutName,pr);
		}
		return response;
	}
	public Object invoke() throws Exception{
		ConnectMessage connectMessage;
	    ConnectMessage response = null;
		connectMessage = ConnectMessageFactoryImpl.getFactory().createConnectMessage();
		log.debug("Enter ProgressAppService");
	    // Specify the procedure to call
	    ProcedureCall pc = createProcedureCall(procedureName,paramInName, paramOutName, connectMessage);
	    // Execute call on AppServer
	    ProcedureReturn pr = null;
		try {
			pr = appServerClient.runProcedure(pc);
		} catch (ProcessException e) {
			log.error("ProcessException while calling AppServer: " + e.getMessage() + " retrying connection...");
			return null;
		}
		log.debug("Procedure return : " + pr.toString() );
		if(paramOutName!=null)
			response = createReturnMessage(connectMessage,paramOutName,pr);
		return response;
	}

	/***
	 * Creates an Call object based on the variables
	 * @param procedureName
	 * @param paramInName
	 * @param paramOutName
	 * @param connectMessage
	 * @return
	 * @throws ProcessException
	 */
	public ProcedureCall createProcedureCall(String procedureName,String paramInName, String paramOutName, ConnectMessage connectMessage) throws ProcessException{
		ProcedureCall pc = new ProcedureCall();
	    pc.setProcedureName(procedureName);
	    Map<String,ValueHolder> params = new HashMap<>();
	    pc.setParamMap(params);
	    if(paramInName!=null){
	    	if(connectMessage == null) throw new ProcessException("No connectmessage found.");
			ConnectMessagePart<?> part = connectMessage.getPartById(this.messagePartIn);
			if(part==null) throw new ProcessException("Part "+messagePartIn+" not found.");
			switch (part.getType()) {
			case DOCUMENT:
			case TEXT:
				String resultString = part.getStringContent();
				params.put(paramInName,valueHolderFactory.createValueHolder(ParamDataType.CLOB, resultString));
				break;
			default:
				log.error("No XML document part found");
				throw new ProcessException("No XML document part found");
			}
		}
	    if(paramOutName!=null && !paramOutName.equals(paramInName)) params.put(paramOutName, null);
		log.debug("Created procedurecall: "+pc.toString());
		return pc;
	}
	
	public ProcedureCall createProcedureCall(String procedureName, ConnectMessage connectMessage) throws ProcessException{
		ProcedureCall pc = new ProcedureCall();
	    pc.setProcedureName(procedureName);
	    Map<String,ValueHolder> params = new HashMap<>();
	    pc.setParamMap(params);
	    for (String key : connectMessage.getParts().keySet()) {
			ConnectMessagePart<?> part = connectMessage.getPartById(key);
			if(part==null) continue;
			switch (part.getType()) {
			case TEXT:
				params.put(key,valueHolderFactory.createValueHolder(ParamDataType.CLOB, part.getStringContent()));
				break;
			case DOCUMENT:
				params.put(key,valueHolderFactory.createValueHolder(ParamDataType.CLOB, part.getStringContent()));
				break;
			default:
				log.info("No XML or String document part found on messagePart: "+key);
			}
		}
	    if(paramOutName!=null) params.put(paramOutName, null);
		log.debug("Created procedurecall: "+pc.toString());
		return pc;
	}
	/***
	 * Helper to save return variable in message
	 * @param inputMsg
	 * @param paramOutName
	 * @param pr
	 * @return
	 * @throws ProcessException
	 */
	public ConnectMessage createReturnMessage(ConnectMessage inputMsg,String paramOutName,ProcedureReturn pr) throws ProcessException{
		// Get all result variables
		Map<String,ReturnMapping> params = pr.getParamMap();
		// Get the output parameter and put it in the message
		ReturnMapping rm = params.get(paramOutName);
        if(rm.getType().equals(ParamDataType.CLOB)){
		    ValueHolder vh = rm.getValue();
		    String resultString = (String)vh.getValue();
		    if(resultString == null || resultString.length() ==0){
		    	inputMsg = null;
		    	log.debug("Empty result from AppServer procedure. Stop handling.");
		    }
		    else{
		    	ConnectMessagePart<String> part = new ConnectMessagePartStringImpl();
		    	part.setContent(resultString);
		    	inputMsg.addPart(this.messagePartOut,part);				
		    }
		}					
		return inputMsg;
	}
}
