/*
 * Runs a generated mapping class through reflection. init loads the mapper class and the library's
 * input and output wrapper types through the bundle class loader, then caches their constructors
 * and getters. Each invoke wraps the content as one or more inputs and builds outputs according to
 * outputType. It then calls the mapper's run method with the inputs followed by the outputs and
 * unwraps the result. init must run before invoke, because invoke uses the cached members without
 * checking them. outputType is shared state: when it is unset, the first invoke fills in a default
 * from the input kind and later calls keep that value.
 */
package com.torvolia.myesb.connect.mapforce;

import com.altova.io.DocumentOutput;
import com.altova.io.Input;
import com.altova.io.Output;
import com.altova.io.StreamOutput;
import com.altova.io.StringOutput;
import com.torvolia.myesb.connect.service.AbstractMyESBService;
import com.torvolia.myesb.eaf.pojo.impl.ConnectMessageFactoryImpl;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class MapForceCallerService extends AbstractMyESBService {

	private final Logger log = LoggerFactory.getLogger(MapForceCallerService.class);

	/**
	 * Must name a class visible to the bundle class loader; left empty, the Class.forName call in
	 * init fails.
	 */
	private String mapClassName = "";

	/**
	 * Filled by init and reused across invoke calls.
	 */
	private Class<?> mapperClass;
	private Method invokeMapper;
	private Constructor<?> stringInputConstructor;
	private Constructor<?> documentInputConstructor;
	private Constructor<?> streamInputConstructor;
	private  Class<?> stringOutputClass;
	private  Class<?> documentOutputClass;
	private  Class<?> streamOutputClass;
	private  Method getStringMethod;
	private  Method getDocumentMethod;
	private  Method getStreamMethod;

	/**
	 * One of TEXT, DOCUMENT, BYTE_ARRAY or MULTI. Any other non-null value builds no output, so
	 * invoke logs an error and returns null.
	 */
	private String outputType;

	public String getMapClassName() {
		return mapClassName;
	}

	public void setMapClassName(String mapClassName) {
		this.mapClassName = mapClassName;
	}

	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	/**
	 * Resolves every class by name through getBundleClassLoader, so the mapper and the wrapper
	 * types come from the same loader. The getters are looked up as methods with no parameters.
	 */
	public void init() throws Exception {
		mapperClass = Class.forName(this.mapClassName, true, getBundleClassLoader());
		invokeMapper = findRunMethod(mapperClass);
		stringInputConstructor = Class.forName("com.altova.io.StringInput", true, getBundleClassLoader()).getConstructor(String.class);
		documentInputConstructor = Class.forName("com.altova.io.DocumentInput", true, getBundleClassLoader()).getConstructor(Document.class);
		streamInputConstructor = Class.forName("com.altova.io.StreamInput", true, getBundleClassLoader()).getConstructor(InputStream.class);
		stringOutputClass = Class.forName("com.altova.io.StringOutput", true, getBundleClassLoader());
		documentOutputClass = Class.forName("com.altova.io.DocumentOutput", true, getBundleClassLoader());
		streamOutputClass = Class.forName("com.altova.io.StreamOutput", true, getBundleClassLoader());
		getStringMethod = (stringOutputClass.getMethod("getString",  null));
		getDocumentMethod = documentOutputClass.getMethod("getDocument", null);
		getStreamMethod = streamOutputClass.getMethod("getStream", null);
	}

	/**
	 * Returns the first public run method that has a parameter whose class name is exactly the
	 * library's Input or Output. A run such as run(StringInput, StringOutput) does not match. When
	 * several overloads match, the choice depends on the order getMethods reports, which is
	 * unspecified.
	 */
	Method findRunMethod(Class<?> clazz) throws Exception {
		for(Method m : clazz.getMethods()) {
			if(m.getName().equals("run")) {
				for(Class<?> pt : m.getParameterTypes()) {
					if(pt.getName().equals("com.altova.io.Input")
							|| pt.getName().equals("com.altova.io.Output")) {
						return m;
					}
				}
			}
		}
		log.error("No run method found");
		throw new Exception("No run method found on " + clazz.getName());
	}
	
	/**
	 * Supplies the empty target document that each DocumentOutput is built around.
	 */
	Document getEmptyDocument() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	int getInputCount(Method method) {
		return getCount(method, Input.class);
	}


	int getOutputCount(Method method) {
		return getCount(method, Output.class);
	}

	/**
	 * Uses the same assignability test as getOutputCount, so the array is filled exactly to its
	 * length.
	 */
	Class<?>[] getOutputTypes(Method method) {

		// Output parameter types in declaration order, e.g. run(Input, Input, Output) gives one
		// entry and run(Input, StringOutput, DocumentOutput) two.
		Class<?>[] outputs = new Class<?>[getOutputCount(method)];
		int i = 0;
		for(Class<?> pt : method.getParameterTypes()) {
			if(Output.class.isAssignableFrom(pt)) {
				outputs[i] = pt;
				i++;
			}
		}
		return outputs;
	}

	private int getCount(Method method, Class<?> type) {
		int c = 0;
		for(Class<?> pt : method.getParameterTypes()) {
			// Counts parameters declared as the given type or any subtype of it, e.g. run(Input,
			// Input, Output) has 2 inputs and 1 output.
			if(type.isAssignableFrom(pt)) {
				c++;
			}
		}
		return c;
	}


	/**
	 * Dispatches on the content's runtime type. A String, Document or byte[] becomes a single
	 * input, while a ConnectMessage becomes one input per part.
	 */
	@Override
	public Object invoke(Object content) throws Exception {
		Object result = null;
		Object[] input = null;
		Object[] output = null;

		ConnectMessage cm = null;

		if(content instanceof String) {
			log.info("Input of type String");
			input = new Object[1];
			input[0] = stringInputConstructor.newInstance((String)content);
			// Fills outputType only when it is unset, so a configured or earlier-defaulted value
			// wins. For example, after a String call sets TEXT, a later Document call also
			// produces TEXT.
			if(outputType == null || outputType.isEmpty()) {
				outputType = "TEXT";
			}
		} else if(content instanceof Document) {
			log.info("Input  of type Document");
			input = new Object[1];
			input[0] = documentInputConstructor.newInstance((Document)content);
			if(outputType == null || outputType.isEmpty()) {
				outputType = "DOCUMENT";
			}
		} else if(content instanceof byte[]) {
			log.info("Input of type byte stream");
			InputStream is = new ByteArrayInputStream((byte[])content);
			input = new Object[1];
			input[0] = streamInputConstructor.newInstance(is);
			if(outputType == null || outputType.isEmpty()) {
				outputType = "BYTE_ARRAY";
			}
		} else if(content instanceof ConnectMessage) {
			log.info("Input of type Connect Message");
			cm = (ConnectMessage)content;
			// Parts are fetched by the ids msgprt0 to msgprtN-1 rather than by iteration. A
			// two-part message with other ids therefore yields two null inputs, which are still
			// passed to run.
			input = new Object[cm.getNumberOfParts()];

			for(int i = 0; i < cm.getNumberOfParts(); i++) {
				String id = "msgprt" + i;
				ConnectMessagePart<?> part = cm.getPartById(id);
				if(part == null) {
					log.warn("Unable to get MessagePart with id: {}", id);
					input[i] = null;
				} else {
					if(part.getType().equals(ConnectMessagePartContentType.TEXT)) {
						input[i] = stringInputConstructor.newInstance(part.getContent().toString());
					} if(part.getType().equals(ConnectMessagePartContentType.DOCUMENT)) {
						input[i] = documentInputConstructor.newInstance((Document)part.getContent());
					} if(part.getType().equals(ConnectMessagePartContentType.BYTE_ARRAY)) {
						InputStream is = new ByteArrayInputStream((byte[])part.getContent());
						input[i] = streamInputConstructor.newInstance(is);
					}
				}
			}
			if(outputType == null || outputType.isEmpty()) {
				outputType = "TEXT";
			}			
		} else {
			// Unsupported content leaves input null.
			log.error("Input type {} not supported", content.getClass().getName());
		}

		//Handle Output
		if(outputType.equals("TEXT")) {
			// Each single-output mode builds one fresh wrapper per call. BYTE_ARRAY wraps a new
			// in-memory stream, which the result step reads back.
			output = new Object[1];
			output[0] = stringOutputClass.newInstance();
		} else if(outputType.equals("DOCUMENT")) {
			output = new Object[1];
			output[0] = documentOutputClass.getConstructor(Document.class).newInstance(getEmptyDocument());
		} else if(outputType.equals("BYTE_ARRAY")) {
			Constructor<?> c = streamOutputClass.getConstructor(OutputStream.class);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			output = new Object[1];
			output[0] = c.newInstance(baos);
		} else if(outputType.equals("MULTI")) {
			// MULTI sizes the outputs from the run method's own signature, not from the message.
			output = new Object[getOutputCount(invokeMapper)];
			log.info("Number of outputs found: {}", getOutputCount(invokeMapper));
			int i = 0;
			for(Class<?> c : getOutputTypes(invokeMapper)) {
				// The test asks whether the declared parameter type is a supertype of the concrete
				// wrapper. A parameter declared as plain Output therefore matches this first
				// branch and receives a stream output. A type that matches no branch leaves its
				// slot null.
				if(c.isAssignableFrom(StreamOutput.class)) {
					Constructor<?> con = streamOutputClass.getConstructor(OutputStream.class);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					output[i] = con.newInstance(baos);
				}
				else if(c.isAssignableFrom(StringOutput.class)) {
					output[i] = stringOutputClass.newInstance();

				}
				else if(c.isAssignableFrom(DocumentOutput.class)) {
					output[i] = documentOutputClass.getConstructor(Document.class).newInstance(getEmptyDocument());
				}
				i++;
			}
		} else {
			log.error("Output type not defined");
		}

		// If either array is null, the run is skipped and null is returned.
		if(input != null && output != null) {
			// A new mapper instance is created per call, so no mapping state carries over between
			// messages.
			Object instance = mapperClass.newInstance();
			log.info("Invoking Mapforce Mapping...");
			long startMillis = System.currentTimeMillis();
			// run fills the output wrappers in place, and the code below reads them back.
			this.invokeMapper(invokeMapper, instance, input, output);
			log.info("Mapping finished in {} ms", System.currentTimeMillis() - startMillis);
			//Handle results
			if(outputType.equals("TEXT")) {
				log.info("Return output of type String");
				result = getStringMethod.invoke(output[0], null).toString();
			}
			else if(outputType.equals("DOCUMENT")) {
				log.info("Return output of type Document");
				result = getDocumentMethod.invoke(output[0], null);
			}
			else if(outputType.equals("BYTE_ARRAY")) {
				log.info("Return output is of type Stream");
				// The cast in getBytesFromOutputStream relies on getStream returning the
				// ByteArrayOutputStream passed to the constructor.
				Object streamResult = getStreamMethod.invoke(output[0], null);
				result = getBytesFromOutputStream(streamResult);
			}
			else if(outputType.equals("MULTI")) {
				log.info("Return output is of type Multi");
				// Each output is added to the incoming ConnectMessage under msgprt plus its output
				// position, e.g. the second output as msgprt1. This relies on the content having
				// been a ConnectMessage, the only case that sets cm. result ends up holding the
				// last output's value, not the message.
				int mp = 0;
				for(Object op : output) {
					if(op instanceof StringOutput) {
						log.info("Return output of type String");
						result = getStringMethod.invoke(op, null).toString();
						ConnectMessagePart<String> cmp = ConnectMessageFactoryImpl.getFactory().createStringMessagePart();
						cmp.setContent(result.toString());
						cm.addPart("msgprt" + mp, cmp);
					} else if(op instanceof DocumentOutput) {
						log.info("Return output of type Document");
						result = getDocumentMethod.invoke(op, null);
						ConnectMessagePart<Document> cmp = ConnectMessageFactoryImpl.getFactory().createDocumentMessagePart();
						cmp.setContent((Document)result);
						cm.addPart("msgprt" + mp, cmp);						
					} else if(op instanceof StreamOutput) {
						System.out.println("Return output is of type Stream");
						log.info("Return output is of type Stream");
						Object streamResult = getStreamMethod.invoke(op, null);
						result = getBytesFromOutputStream(streamResult);
						ConnectMessagePart<byte[]> cmp = ConnectMessageFactoryImpl.getFactory().createByteArrayMessagePart();
						cmp.setContent((byte[])result);
						cm.addPart("msgprt" + mp, cmp);						
					}							
					mp++;
				}
			} else {
				log.error("Output type not defined");
			}			
		} else {
			log.error("Unable to map because of missing input/output specification");
		}
		return result;
	}


	/**
	 * Puts the inputs first and then the outputs, e.g. 2 inputs and 1 output give a params array
	 * of length 3 ordered in0, in1, out0. The run method must therefore declare its inputs before
	 * its outputs. The call goes through the cached invokeMapper field.
	 */
	void invokeMapper(Method m, Object instance, Object[] input, Object[] output) throws Exception {
		log.debug("Calling invoke with {} input and {} outputs", input.length, output.length);
		Object[] params = new Object[input.length + output.length];
		int i = 0;
		for(Object in : input)	{
			params[i] = in;
			i++;
		}
		for(Object out : output) {
			params[i] = out;
			i++;
		}

		// Reflection failures are logged and rethrown wrapped in a plain Exception, so callers see
		// a single type. An InvocationTargetException carries the mapping's own error as its
		// target.
		try {
			invokeMapper.invoke(instance, params);
		} catch(IllegalAccessException e) {
			log.error("Unable to invoke MapForce, number of message parts to do not line up with number of inputs/outputs, or error while running mapping: {}", e.getMessage());
			throw new Exception(e);
		}
		catch(IllegalArgumentException e) {
			log.error("Unable to invoke MapForce, number of message parts to do not line up with number of inputs/outputs, or error while running mapping: {}", e.getMessage());
			throw new Exception(e);
		}
		catch(InvocationTargetException e) {
			log.error("Unable to invoke MapForce, error while running mapping: {}",  e.getTargetException().getMessage(), e);
			throw new Exception(e);
		}
	}

	private Object getBytesFromOutputStream(Object o) throws IOException {
		ByteArrayOutputStream baos = (ByteArrayOutputStream)o;
		return baos.toByteArray();
	}

	/**
	 * Runs one mapping on its own. It reads pom.xml from the working directory into a single
	 * string with the line breaks dropped, sends that string as two TEXT parts msgprt0 and
	 * msgprt1, and prints the result.
	 */
	public static void main(String[] args) throws Exception {
		MapForceCallerService m = new MapForceCallerService();
		m.setOutputType("TEXT");
		m.setMapClassName("com.mapforce.MappingMapToText_file");

		BufferedReader br = new BufferedReader(new FileReader(new File("pom.xml")));
		String line = "";
		StringBuffer sb = new StringBuffer();
		while((line = br.readLine())!=null) {
			sb.append(line);
		}
		br.close();

		m.init();

		ConnectMessage cm = ConnectMessageFactoryImpl.getFactory().createConnectMessage();
		ConnectMessagePart<String> cmp1 = ConnectMessageFactoryImpl.getFactory().createStringMessagePart();
		ConnectMessagePart<String> cmp2 = ConnectMessageFactoryImpl.getFactory().createStringMessagePart();
		cmp1.setContent(sb.toString());
		cmp2.setContent(sb.toString());
		cm.addPart("msgprt0", cmp1);
		cm.addPart("msgprt1", cmp2);
		
		Object o = m.invoke(cm);
		System.out.println(o);
	}
}
