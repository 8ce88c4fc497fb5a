package com.torvolia.myesb.connect.progress;

import com.torvolia.myesb.connect.service.AbstractMyESBService;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.AppServerClient;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.AppServerClientFactory;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.MappingRuleFactory;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.ProcedureCallFactory;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.ProcedureFactory;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.exception.ConfigException;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.exception.ProcessException;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ProcedureCall;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.ProcedureReturn;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.pojo.rules.MappingRuleResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
public class ProgressAppService extends AbstractMyESBService {
	
	private static final Log log = LogFactory.getLog(ProgressAppService.class);

	
	private AppServerClientFactory appServerClientFactory;
	private ProcedureCallFactory procedureCallFactory;
	private MappingRuleFactory mappingRuleFactory;
	private ProcedureFactory procedureFactory;
	private String callMapLocation;
	private String appServerMapLocation;
	private String mappingRuleLocation;
	private String procedureLocation;
	
	public AppServerClientFactory getAppServerClientFactory() {
		return appServerClientFactory;
	}


	public void setAppServerClientFactory(
			AppServerClientFactory appServerClientFactory) {
		this.appServerClientFactory = appServerClientFactory;
	}


	public ProcedureCallFactory getProcedureCallFactory() {
		return procedureCallFactory;
	}


	public void setProcedureCallFactory(ProcedureCallFactory procedureCallFactory) {
		this.procedureCallFactory = procedureCallFactory;
	}


	public MappingRuleFactory getMappingRuleFactory() {
		return mappingRuleFactory;
	}


	public void setMappingRuleFactory(MappingRuleFactory mappingRuleFactory) {
		this.mappingRuleFactory = mappingRuleFactory;
	}


	public ProcedureFactory getProcedureFactory() {
		return procedureFactory;
	}


	public void setProcedureFactory(ProcedureFactory procedureFactory) {
		this.procedureFactory = procedureFactory;
	}


	@ManagedOperation
	public String getCallMapLocation() {
		return callMapLocation;
	}


	public void setCallMapLocation(String callMapLocation) {
		this.callMapLocation = callMapLocation;
	}

	@ManagedOperation
	public String getAppServerMapLocation() {
		return appServerMapLocation;
	}


	public void setAppServerMapLocation(String appServerMapLocation) {
		this.appServerMapLocation = appServerMapLocation;
	}

	@ManagedOperation
	public String getMappingRuleLocation() {
		return mappingRuleLocation;
	}


	public void setMappingRuleLocation(String mappingRuleLocation) {
		this.mappingRuleLocation = mappingRuleLocation;
	}

	@ManagedOperation
	public String getProcedureLocation() {
		return procedureLocation;
	}


	public void setProcedureLocation(String procedureLocation) {
		this.procedureLocation = procedureLocation;
	}


	/**
	 * Zorgt ervoor dat de xml met connectie info wordt ingelezen.
	 * 
	 * @throws ConfigException
	 */
	public void init() throws ConfigException {
		log.debug("Init ProgressAppService");
		
		ApplicationContext ctx = new ClassPathXmlApplicationContext("classpath:eaf-dynamic-open-client-context.xml");			
		// proxies opvragen van spring        
		appServerClientFactory  = (AppServerClientFactory) ctx.getBean("appServerClientFactory");
		procedureCallFactory    = (ProcedureCallFactory)   ctx.getBean("procedureCallFactory");
		procedureFactory        = (ProcedureFactory)       ctx.getBean("procedureFactory");
		mappingRuleFactory      = (MappingRuleFactory)     ctx.getBean("mappingRuleFactory");
		
		procedureFactory.setConfig(procedureLocation);
		appServerClientFactory.setConfig(appServerMapLocation);
		procedureCallFactory.setConfig(callMapLocation);
		mappingRuleFactory.setConfig(mappingRuleLocation);
	}

	/**
	 * Verwerkt aanroepen. Maakt een procedure call op basis van een bovengenoemde mapping.
	 * Vervolgens wordt deze procedure call uitgevoerd op een appserver en het resultaat mappend
	 * op een message terug gegeven.
	 * 
	 * @throws ProcessException 
	 */
	public Object invoke(Object content) throws Exception {
		ConnectMessage connectMessage;
	    ConnectMessage response = null;
		if ((content instanceof ConnectMessage)) {
			connectMessage = (ConnectMessage) content;
			log.debug("Enter ProgressAppService");
			// Haal de mapping op.
			MappingRuleResult mrr = mappingRuleFactory.getMapping(convertConnectMessageToMap(connectMessage));
			if(mrr == null) throw new ProcessException("No mappingrule specified for this message.");
	        // Maak een procedure call aan
	        ProcedureCall pc = procedureCallFactory.createCall(""+mrr.getCallMappingId(), ""+mrr.getAppServerId(), connectMessage);
			// Log de procedurecall nadat die is opgemaakt
			log.debug("Procedure call : " + pc.toString() );
	        //Haal de juiste appserver op
	        AppServerClient asc = appServerClientFactory.getAppServerClient(pc.getAppServerId());
	        //Voer de procedure call uit.
			ProcedureReturn pr = asc.runProcedure(pc);
			//Log het resultaat van de procedure
			log.debug("Procedure return : " + pr.toString() );
			//Maak een response message
			response = procedureCallFactory.createReturnMessage(""+mrr.getCallMappingId(), connectMessage, pr);
		}
		return response;
	}
	
	/**
	 * helper methode om een connect message om te vormen naar een map.
	 *
	 * @param connectMessage
	 * @return
	 */
	private synchronized Map<String,String> convertConnectMessageToMap(ConnectMessage connectMessage) {
		Map<String,String> props = new HashMap<String,String>();
		//Controleer of het messageObject niet null is
		if(connectMessage != null){
			//Haal alle parts uit het messageobject
			Map<String,ConnectMessagePart<?>> parts = connectMessage.getParts();
			//Controleer op null
			if(parts != null){
				//Haal alle partId's op
				Set<String> partIds = parts.keySet();
				//Loop door de parts
				for (String partId : partIds) {
					//Haal de part op
					ConnectMessagePart<?> part = parts.get(partId);
					//Kopier de part attributen naar een nieuw object
					props = copyProperties(part.getProperties(), props);
				}
			}
			//Kopier de messageattributen naar een nieuw object
			props = copyProperties(connectMessage.getProperties(), props);
		}
		return props;
	}
	
	/**
	 * @param fromProps propertiesobject versie 1
	 * @param toProps propertiesobject versie 2
	 * @return map
	 */
	private Map<String,String> copyProperties(Properties fromProps, Map<String,String> toProps){
		//Zijn beide niet null?
		if(fromProps != null && toProps != null){
			//Haal alle propertykeys op
			Set<Object> keys = fromProps.keySet();
			//Loop door de properties
			for (Object key : keys) {
				//Haal de waarde op
				Object value = fromProps.get(key);
				//Is de waarde gevuld?
				if(value != null)
					//Naar de toprops stoppen
					toProps.put(key.toString(), value.toString());
				else
					toProps.put(key.toString(), "");
			}
		}
		//Return de propertiesmap
		return toProps;
	}

}
