/*
 * Converts either of two JAXB-bound XML models of an adapter into the plain DeployInterface
 * object: an InterfaceDefinition, or the root element of the deploy-interface schema. The Object
 * overload picks the converter by runtime type. Each converter copies the adapter fields, then
 * builds PropertyDescriptor and ChannelType objects as inner instances of the new DeployInterface
 * and attaches them as lists.
 */
package com.torvolia.myesb.deployment.support;

import com.torvolia.myesb.deployment.pojo.DeployInterface;
import com.torvolia.myesb.deployment.xml.deployinterface.impl.binding.ChannelType;
import com.torvolia.myesb.deployment.xml.deployinterface.impl.binding.PropertyType;
import com.torvolia.myesb.deployment.xml.impl.binding.ConnectionDefinition;
import com.torvolia.myesb.deployment.xml.impl.binding.InterfaceDefinition;
import com.torvolia.myesb.deployment.xml.impl.binding.ParameterDefinition;

import java.util.ArrayList;
import java.util.List;

public class DeployInterfaceFactory {

	/**
	 * Returns null for null or any other type, since neither instanceof test passes.
	 */
	public static DeployInterface createDeployInterface(Object o) {

		DeployInterface di = null;

		if (o instanceof InterfaceDefinition) {
			di = createDeployInterface((InterfaceDefinition) o);
		} else if (o instanceof com.torvolia.myesb.deployment.xml.deployinterface.impl.binding.DeployInterface) {
			di = createDeployInterface((com.torvolia.myesb.deployment.xml.deployinterface.impl.binding.DeployInterface) o);
		}

		return di;

	}

	public static DeployInterface createDeployInterface(
			InterfaceDefinition idef) {

		DeployInterface di = new DeployInterface();

		di.setAdapterName(idef.getName());
		di.setAdapterDisplayName(idef.getName());
		di.setAdapterImageLocation(idef.getImage());
		di.setAdapterDescription(idef.getDescription());
		// The property file name is derived from the channel context name, so "orders" gives
		// "orders.properties"; resources, destination and source definitions must all be present.
		di.setPropertyFileName(idef.getResources().getChannelcontextname()
				+ ".properties");

		// Destination parameters come first, then source parameters, in one list; a parameter
		// present in both is added twice.
		List<DeployInterface.PropertyDescriptor> gprops = new ArrayList<DeployInterface.PropertyDescriptor>();

		for (ConnectionDefinition.Parameters.Entry entry : idef.getDestinationDefinition().getParameters()
				.getEntry()) {

			// PropertyDescriptor is an inner class, so each one is created through, and tied to,
			// this DeployInterface.
			DeployInterface.PropertyDescriptor pt = di.new PropertyDescriptor();

			ParameterDefinition p = entry.getValue();

			pt.setKey(p.getPropertyName());
			// The map entry key becomes the display name, while the parameter's property name
			// becomes the key. Value type, image, parent key and select values are left unset on
			// this path.
			pt.setDisplayName(entry.getKey());
			pt.setDescription(p.getDescription());
			pt.setDefaultValue(p.getDefaultValue());

			gprops.add(pt);

		}

		for (ConnectionDefinition.Parameters.Entry entry : idef.getSourceDefinition().getParameters()
				.getEntry()) {

			DeployInterface.PropertyDescriptor pt = di.new PropertyDescriptor();

			ParameterDefinition p = entry.getValue();

			pt.setKey(p.getPropertyName());
			pt.setDisplayName(entry.getKey());
			pt.setDescription(p.getDescription());
			pt.setDefaultValue(p.getDefaultValue());

			gprops.add(pt);

		}

		di.setGenericProperties(gprops);

		return di;

	}

	public static DeployInterface createDeployInterface(
			com.torvolia.myesb.deployment.xml.deployinterface.impl.binding.DeployInterface depint) {

		DeployInterface di = new DeployInterface();

		di.setAdapterDescription(depint.getAdapterDescription());
		di.setAdapterImageLocation(depint.getAdapterImage());
		di.setAdapterName(depint.getAdapterName());
		// An absent or empty display name falls back to the adapter name, so "" with name "x"
		// yields "x".
		if (depint.getAdapterDisplayName() != null && !depint.getAdapterDisplayName().isEmpty())
			di.setAdapterDisplayName(depint.getAdapterDisplayName());
		else
			di.setAdapterDisplayName(depint.getAdapterName());

		di.setBusinessAdapterId(depint.getBusinessAdapterId());
		di.setAdapterId(depint.getAdapterId());
		di.setPropertyFileName(depint.getPropertyFileName());

		// The generic property list is set only when there is at least one property; otherwise
		// setGenericProperties is never called on the result.
		if (depint.getGenericProperties() != null
				&& depint.getGenericProperties().getProperty() != null
				&& !depint.getGenericProperties().getProperty().isEmpty()) {

			List<DeployInterface.PropertyDescriptor> list = new ArrayList<DeployInterface.PropertyDescriptor>();
			for (PropertyType ptxml : depint.getGenericProperties().getProperty()) {

				DeployInterface.PropertyDescriptor pt = di.new PropertyDescriptor();

				pt.setDefaultValue(ptxml.getDefaultValue());
				pt.setValueType(ptxml.getValueType());
				pt.setDescription(ptxml.getDescription());
				pt.setDisplayName(ptxml.getDisplayName());
				pt.setImageLocation(ptxml.getImage());
				pt.setKey(ptxml.getKey());
				pt.setParentPropertyKey(ptxml.getParentProperty());
				pt.setParentPropertyKeyTriggerValue(ptxml
						.getParentPropertyTriggerValue());

				// A property without a select-values element gets null rather than an empty list.
				pt.setSelectValues(ptxml.getSelectValues() != null ? ptxml
						.getSelectValues().getValue() : null);

				list.add(pt);
			}

			di.setGenericProperties(list);

		}

		// Channels follow the same rule: with none present, setChannels is not called.
		if (depint.getChannels() != null
				&& depint.getChannels().getChannel() != null
				&& !depint.getChannels().getChannel().isEmpty()) {

			List<DeployInterface.ChannelType> list = new ArrayList<DeployInterface.ChannelType>();

			for (ChannelType chxml : depint.getChannels().getChannel()) {

				DeployInterface.ChannelType ct = di.new ChannelType();

				ct.setChannelDescription(chxml.getChannelDescription());
				ct.setChannelImageLocation(chxml.getChannelImage());
				ct.setChannelName(chxml.getChannelName());

				// A channel with no properties is still added, just without setChannelProperties
				// being called.
				if (chxml.getProperties() != null
						&& chxml.getProperties().getProperty() != null
						&& !chxml.getProperties().getProperty().isEmpty()) {

					List<DeployInterface.PropertyDescriptor> plist = new ArrayList<DeployInterface.PropertyDescriptor>();

					for (PropertyType ptxml : chxml.getProperties()
							.getProperty()) {

						DeployInterface.PropertyDescriptor pt = di.new PropertyDescriptor();

						pt.setDefaultValue(ptxml.getDefaultValue());
						pt.setValueType(ptxml.getValueType());
						pt.setDescription(ptxml.getDescription());
						pt.setDisplayName(ptxml.getDisplayName());
						pt.setImageLocation(ptxml.getImage());
						pt.setKey(ptxml.getKey());
						pt.setParentPropertyKey(ptxml.getParentProperty());
						pt.setParentPropertyKeyTriggerValue(ptxml
								.getParentPropertyTriggerValue());
						pt.setSelectValues(ptxml.getSelectValues() != null ? ptxml.getSelectValues().getValue() : null);
						plist.add(pt);
					}

					ct.setChannelProperties(plist);
				}

				list.add(ct);

			}
			di.setChannels(list);
		}
		return di;
	}
}
