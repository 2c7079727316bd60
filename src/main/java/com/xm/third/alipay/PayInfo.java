/*
 * Mutable holder for the values read from an Alipay precreate reply. PayInfoHandler fills it, and
 * ThirdZhifuBaoPay reads it to decide the pay result. All fields start as empty strings except
 * is_success, which starts as "F". As a result, an object whose reply lacked that element is
 * treated as a failure.
 */
package com.xm.third.alipay;

public class PayInfo {
	/**
	 * The "F" default means a reply with no is_success element is reported as a failed payment.
	 */
	private String is_success = "F";             //是否支持支付--付款失败
	private String errorMessage = "";      //错误信息
	private String result_code = "";              //成功时--支付返回码
	private String pic = "";                      //成功时--二维码图片网址
	private String pic_small = "";                //成功时--二维码小图片网址
	private String trade_no = "";                 //成功时--订单号
	private String out_trade_no = "";            //成功时--外部交易单号
	private String body = "";                     //成功时--商品描述
	private String fee = "";                      //成功时--订单金额
	private String payTime = "";                  //成功时--交易时间
	
	public PayInfo()
	{
		
	}
	/**
	 * The payTime parameter is not stored; the time is always taken from UtilDate.getDateFormatter
	 * when the object is built.
	 */
	public PayInfo(String is_success, String errorMessage, String result_code, String pic, String pic_small, 
			String trade_no, String out_trade_no, String body, String fee, String payTime)
	{
		this.is_success = is_success;
		this.errorMessage = errorMessage;
		this.result_code = result_code;
		this.pic = pic;
		this.pic_small = pic_small;
		this.trade_no = trade_no;
		this.out_trade_no = out_trade_no;
		this.body = body;
		this.fee = fee;
		//交易时间取当前时间
		this.payTime = UtilDate.getDateFormatter();
	}
	
	public void setIsSuccess(String isSuccess) {
		this.is_success = isSuccess;
	}
	public String getIsSuccess() {
		return is_success;
	}
	
	public void setErrorMessage(String error) {
		this.errorMessage = error;
	}
	public String getError() {
		return errorMessage;
	}
	
	public void setResultCode(String resultCode) {
		this.result_code = resultCode;
	}
	public String getResultCode() {
		return result_code;
	}
	
	public void setPic(String urlPic) {
		this.pic = urlPic;
	}
	public String getPic() {
		return pic;
	}
	
	public void setPicSmall(String urlPicS) {
		this.pic_small = urlPicS;
	}
	public String getPicSmall() {
		return pic_small;
	}
	
	public void setTradeNo(String tradeno) {
		this.trade_no  = tradeno;
	}
	public String getTradeNo() {
		return trade_no;
	}
	
	public void setOutTradeNo(String outTradeNo) {
		this.out_trade_no = outTradeNo;
	}
	public String getOutTradeNo() {
		return out_trade_no;
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	public String getBody() {
		return body;
	}
	
	public void setPayFee(String payFee) {
		this.fee = payFee;
	}
	public String getPayFee() {
		return fee;
	}
	
	/**
	 * The argument is ignored; each call stamps the current formatted time from UtilDate instead.
	 */
	public void setPayTime(String tPayTime) {
		this.payTime = UtilDate.getDateFormatter();
	}
	public String getPayTime() {
		return payTime;
	}
	
}
