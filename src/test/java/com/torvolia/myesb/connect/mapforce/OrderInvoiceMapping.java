/*
 * Builds a new DOM document with an invoices root holding one invoice element per order element,
 * in document order. Each invoice copies the order's id into its order attribute. It gets a name
 * attribute from the customer whose id equals the order's customer attribute. The caller passes
 * the two input documents and the output, and the result is written once at the end.
 */
package com.torvolia.myesb.connect.mapforce;

import com.altova.io.Input;
import com.altova.io.Output;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The README's example of a hand-written mapping class: joins orders with customers into
 * invoices, e.g. order id="1" customer="c1" and customer id="c1" name="Ann" give invoice
 * order="1" name="Ann".
 */
public class OrderInvoiceMapping {

	public void run(Input orders, Input customers, Output out) throws Exception {
		Document result = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element invoices = (Element) result.appendChild(result.createElement("invoices"));
		NodeList customerList = customers.getDocument().getElementsByTagName("customer");
		NodeList orderList = orders.getDocument().getElementsByTagName("order");
		for (int i = 0; i < orderList.getLength(); i++) {
			Element order = (Element) orderList.item(i);
			Element invoice = (Element) invoices.appendChild(result.createElement("invoice"));
			invoice.setAttribute("order", order.getAttribute("id"));
			// Every order scans the whole customer list, so n orders cost n times m comparisons.
			// An order with no matching customer gets an invoice without a name, and with
			// duplicate customer ids the last match's name wins.
			for (int j = 0; j < customerList.getLength(); j++) {
				Element customer = (Element) customerList.item(j);
				if (customer.getAttribute("id").equals(order.getAttribute("customer"))) {
					invoice.setAttribute("name", customer.getAttribute("name"));
				}
			}
		}
		out.write(result);
	}
}
