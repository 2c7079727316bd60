/*
 * SAX handler that turns one Alipay XML reply into a PayInfo. startDocument creates a fresh
 * PayInfo and text buffer. startElement clears the buffer and notes the alipay, request and
 * response elements, and records the name attribute of each param inside request. characters
 * gathers element text. endElement acts only after an alipay element has opened: it copies
 * is_success, result_code, out_trade_no, pic_url and small_pic_url, and the body and total_fee
 * params, into the PayInfo. resolveEntity answers every external entity with empty input.
 */
package com.xm.third.alipay;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PayInfoHandler extends DefaultHandler {
	private PayInfo      payInfo;
	private ArrayList<PayInfo> payInfoList;
	private Boolean startRequest = false;
	private Boolean startResponse = false;
	
	public ArrayList<PayInfo> getPayInfoList() {
		return payInfoList;
	}
	public PayInfo getPayInfo() {
		return payInfo;
	}
	
	/*
	 * 状态
	 * */
	private StringBuilder currentDataBuilder;
	//false = 结束，true=开始
	boolean bStartElement = false;
	/**
	 * Set by an is_success value other than "T" or by any error element, and cleared by an
	 * is_success of "T".
	 */
	boolean bError = false;
	/**
	 * The name attribute of the most recent param seen inside request; it is compared at that
	 * param's end tag to choose which field to fill.
	 */
	String paramname = "";
	@Override 
	public void startDocument() throws SAXException {
		// A new PayInfo per document means each parse starts from the defaults, including
		// is_success "F".
		super.startDocument();
		//创建对象
		payInfo                 = new PayInfo();
		//创建字符串缓冲区
		currentDataBuilder      = new StringBuilder();
	}

	@Override
	public void endDocument() throws SAXException {
	}
	
	//不加载外部实体
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
		// Every external entity resolves to an empty reader, so parsing never loads outside files
		// or URLs.
		return new InputSource(new StringReader(""));
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,Attributes attributes)throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// For <param name="body">x</param>, the buffer is emptied here and holds only "x" at the
		// end tag.
		currentDataBuilder.setLength(0);
		
		// Matching uses localName, which SAX fills in when the parser is namespace-aware, as
		// ThirdZhifuBaoPay configures it; names are compared without regard to case.
		if (localName.equalsIgnoreCase("alipay")) {
			bStartElement = true;
		}
		else if (localName.equalsIgnoreCase("request")) {
			startRequest = true;
		}
		else if (localName.equalsIgnoreCase("param")&&startRequest) {
			String name = attributes.getValue("name");
			paramname = name;
		}
		else if (localName.equalsIgnoreCase("response")) {
			startResponse = true;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
	throws SAXException {
		super.characters(ch, start, length);
		
		// SAX may split one element's text across several calls, so the text is appended rather
		// than replaced.
		currentDataBuilder.append(ch, start, length);
		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)throws SAXException {
		super.endElement(uri, localName, qName);
		
		// End tags seen before an alipay element opens are ignored.
		if (bStartElement) {
			String currentData     = currentDataBuilder.toString();
			if (localName.equalsIgnoreCase("is_success")) {
				payInfo.setIsSuccess(currentData);
				
				if (currentData.equalsIgnoreCase("T")) {
					bError = false;
				}
				else {
					bError = true;
				}
			}
			else if (localName.equalsIgnoreCase("error")) {
				bError = true;
			}
			else if (localName.equalsIgnoreCase("param"))
			{ 
				//取得body
				if (paramname.equalsIgnoreCase("body")) {
					payInfo.setBody(currentData);
				}
				else if (paramname.equalsIgnoreCase("partner"))
				{
				}
				else if (paramname.equalsIgnoreCase("seller_id"))
				{
				}
				else if (paramname.equalsIgnoreCase("_input_charset"))
				{
				}
				else if (paramname.equalsIgnoreCase("subject"))
				{
				}
				else if (paramname.equalsIgnoreCase("sign_type"))
				{
				}
				else if (paramname.equalsIgnoreCase("out_trade_no"))
				{
				}
				else if (paramname.equalsIgnoreCase("royalty_parameters"))
				{
				}
				else if (paramname.equalsIgnoreCase("royalty_type"))
				{
				}
				else if (paramname.equalsIgnoreCase("total_fee"))
				{
					payInfo.setPayFee(currentData);
				}
				else if (paramname.equalsIgnoreCase("partner"))
				{
				}
				else if (paramname.equalsIgnoreCase("quantity"))
				{
				}
				else if (paramname.equalsIgnoreCase("alipay_ca_request"))
				{
				}
				else if(paramname.equalsIgnoreCase("sign"))
				{
				}
				else if(paramname.equalsIgnoreCase("goods_detail"))
				{
				}
				else if(paramname.equalsIgnoreCase("_input_charset"))
				{
				}
				else if(paramname.equalsIgnoreCase("price"))
				{
				}
				else if(paramname.equalsIgnoreCase("it_b_pay"))
				{
				}
				else if(paramname.equalsIgnoreCase("product_code"))
				{
				}
				else if(paramname.equalsIgnoreCase("service"))
				{
				}
				else if(paramname.equalsIgnoreCase("seller_id"))
				{
				}
				else if(paramname.equalsIgnoreCase("seller_email"))
				{
				}
				else if(paramname.equalsIgnoreCase("extend_params"))
				{
				}
				
			}
			else if (localName.equalsIgnoreCase("result_code")) {
				// The code is stored as sent and interpreted later by ThirdZhifuBaoPay.getPayInfo.
				payInfo.setResultCode(currentData);
				if (currentData.equalsIgnoreCase("SUCCESS")) {
				}

			}
			else if (localName.equalsIgnoreCase("detail_error_code")) {

			}
			else if (localName.equalsIgnoreCase("detail_error_des")) {

			}
			else if (localName.equalsIgnoreCase("sign")) {
			}
			else if (localName.equalsIgnoreCase("sign_type")) {
			}
			else if (localName.equalsIgnoreCase("out_trade_no")) {
				payInfo.setOutTradeNo(currentData);
			}
			else if (localName.equalsIgnoreCase("pic_url")) {
				payInfo.setPic(currentData);
			}
			else if (localName.equalsIgnoreCase("qr_code")) {
			    //用于商家生成二维码
			}
			else if (localName.equalsIgnoreCase("small_pic_url")) {
				payInfo.setPicSmall(currentData);
			}
			else if (localName.equalsIgnoreCase("voucher_type")) {
			}
			// Clearing here stops a closed child's text from being read again as part of a later
			// end tag, such as its parent's.
			currentDataBuilder.setLength(0);
		}
	}
}
