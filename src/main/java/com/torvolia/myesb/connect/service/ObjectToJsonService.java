package com.torvolia.myesb.connect.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.util.StringUtils;

/**
 * Writes an object as JSON text. A reflection expression (SpEL, evaluated on the object, e.g.
 * "items" or "customer.address") picks the part of the object that is written.
 */
public class ObjectToJsonService extends AbstractMyESBService {

	private final ObjectMapper mapper = new ObjectMapper();
	private String reflectionExpression = "";

	@Override
	public Object invoke(Object content) throws Exception {
		Object target = content;
		if (StringUtils.hasText(reflectionExpression)) {
			target = new SpelExpressionParser().parseExpression(reflectionExpression).getValue(content);
		}
		return mapper.writeValueAsString(target);
	}

	public String getReflectionExpression() {
		return reflectionExpression;
	}

	public void setReflectionExpression(String reflectionExpression) {
		this.reflectionExpression = reflectionExpression;
	}

}
