/*
 * Base for actions that read and write ConnectMessage properties. Subclasses write under key, read
 * from srckey in the message or in part msgpartIn, target part msgpartOut when it is set, and
 * consult overwrite before replacing an existing property. convertToType and convert turn a value
 * into the class named by type through JavaBeans property editors, and getSourceValueFromKey
 * resolves where a value is read from. The fields are plain setter-driven configuration, but value
 * may be rewritten per message by the enricher.
 */
package com.torvolia.myesb.connect.enricher;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract super class for headerfunction
 *
 */
public abstract class HeaderFunction {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	private String key;
	private String value;
	private String type;
	private String srckey;
	private String msgpartIn;
	private String msgpartOut;
	private boolean overwrite;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSrckey() {
		return srckey;
	}

	public void setSrckey(String srckey) {
		this.srckey = srckey;
	}

	public String getMsgpartIn() {
		return msgpartIn;
	}

	public void setMsgpartIn(String msgpartIn) {
		this.msgpartIn = msgpartIn;
	}

	public String getMsgpartOut() {
		return msgpartOut;
	}

	public void setMsgpartOut(String msgpartOut) {
		this.msgpartOut = msgpartOut;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	/**
	 * Package-private and called by the enricher once per message. The subclasses shown all return
	 * null.
	 */
	abstract Object invoke(ConnectMessage cm);

	/**
	 * Returns the value unchanged if it is already an instance of targetType. Otherwise it
	 * converts through text, e.g. "42" with targetType Integer goes through the Integer editor's
	 * setAsText and comes back as 42. findEditor returns null for a class with no registered
	 * editor, and a null value fails at getClass, both as NullPointerException.
	 */
	protected Object convert(Class<?> targetType, Object value) {
		if (targetType.isAssignableFrom(value.getClass())) {
			return value;
		}

		// convert source to destination class type

		PropertyEditor editor = PropertyEditorManager.findEditor(targetType);

		if (value instanceof String) {
			// The editor may throw IllegalArgumentException for text it cannot parse, such as
			// "abc" for Integer.
			editor.setAsText((String) value);
		} else {
			PropertyEditor editorSource = PropertyEditorManager.findEditor(value.getClass());
			editorSource.setValue(value);
			// A non-String value is first rendered as text by the editor for its own class, then
			// parsed by the target editor.
			editor.setAsText(editorSource.getAsText());
		}
		return editor.getValue();
	}

	/**
	 * value converted to type as convert does; no type or an unknown type class leaves it as it is.
	 */
	protected Object convertToType(Object value) {
		if (type == null) {
			return value;
		}
		try {
			// Needs a fully qualified name: "java.lang.Integer" converts, while plain "Integer" is
			// not found and leaves the value as is.
			return convert(Class.forName(type), value);
		} catch (ClassNotFoundException e) {
			return value;
		}
	}

	/**
	 * Retrieves the sourcevalue from ConnectMessage. Uses msgpartIn as source
	 * if specified
	 * 
	 * @param cm
	 * @param sourceKey
	 * @return sourcevalue Object
	 */
	protected Object getSourceValueFromKey(ConnectMessage cm, String sourceKey) {
		Object sourceValue = null;
		// When msgpartIn is set but no such part exists, the result is null; there is no fallback
		// to the message's own properties.
		if (getMsgpartIn() != null && !getMsgpartIn().isEmpty()) {
			ConnectMessagePart<?> part = cm.getPartById(getMsgpartIn());
			if (part != null) {
				sourceValue = part.getPropertyValue(sourceKey);
			}
		} else {
			sourceValue = cm.getPropertyValue(sourceKey);
		}
		return sourceValue;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("[").append("key=").append(key).append(", value=").append(value)
				.append(", type=").append(type).append(", srckey=").append(srckey).append(", msgpartIn=")
				.append(msgpartIn).append(", msgpartOut=").append(msgpartOut).append(", overwrite=").append(overwrite)
				.append("]").toString();
	}
}
