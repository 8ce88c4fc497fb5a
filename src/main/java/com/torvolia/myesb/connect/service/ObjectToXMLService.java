package com.torvolia.myesb.connect.service;

import java.io.StringWriter;
import java.lang.reflect.Constructor;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.transform.dom.DOMResult;

import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * Marshals an object to XML with JAXB, as text (TEXT) or as a DOM document (DOCUMENT). The JAXB
 * context comes from packages (a colon-separated context path) or else from the object's class. A
 * wrapper class, when given, is built around the object first through its one-argument
 * constructor.
 */
public class ObjectToXMLService extends AbstractMyESBService {

	private String packages = "";
	private String wrapperClass = "";
	private String resultType = "TEXT";

	@Override
	public Object invoke(Object content) throws Exception {
		Object object = content;
		if (StringUtils.hasText(wrapperClass)) {
			object = wrap(ClassUtils.forName(wrapperClass, getBundleClassLoader()), content);
		}
		JAXBContext context = StringUtils.hasText(packages) ? JAXBContext.newInstance(packages, getBundleClassLoader())
				: JAXBContext.newInstance(object.getClass());
		Marshaller marshaller = context.createMarshaller();
		if ("DOCUMENT".equalsIgnoreCase(resultType)) {
			DOMResult result = new DOMResult();
			marshaller.marshal(object, result);
			return result.getNode();
		}
		StringWriter writer = new StringWriter();
		marshaller.marshal(object, writer);
		return writer.toString();
	}

	private Object wrap(Class<?> wrapper, Object content) throws Exception {
		for (Constructor<?> constructor : wrapper.getConstructors()) {
			Class<?>[] types = constructor.getParameterTypes();
			if (types.length == 1 && ClassUtils.isAssignableValue(types[0], content)) {
				return constructor.newInstance(content);
			}
		}
		throw new Exception("No constructor of " + wrapper.getName() + " takes a " + content.getClass().getName());
	}

	public String getPackages() {
		return packages;
	}

	public void setPackages(String packages) {
		this.packages = packages;
	}

	public String getWrapperClass() {
		return wrapperClass;
	}

	public void setWrapperClass(String wrapperClass) {
		this.wrapperClass = wrapperClass;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

}
