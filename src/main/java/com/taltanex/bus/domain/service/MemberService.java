/*
 * Sends member requests for login, registration, order linking, ticket listing and password
 * recovery via NetService.postMemberData, runs each reply through FormatUtil.fixXML and reads it
 * as text. Result-returning methods turn any RuntimeException into error plus message, so callers
 * test result.error instead of catching. Login and registration find markers in the reply with
 * indexOf and substring, while tickets are read with an XmlPullParser.
 */
package com.taltanex.bus.domain.service;

import android.util.Xml;

import com.taltanex.bus.common.BusHelper;
import com.taltanex.bus.common.FormatUtil;
import com.taltanex.bus.common.Result;
import com.taltanex.bus.domain.impl.member.ContantOrderEntity;
import com.taltanex.bus.domain.impl.member.FindPasswordEntity;
import com.taltanex.bus.domain.impl.member.LoginEntity;
import com.taltanex.bus.domain.impl.member.MemberTicketEntity;
import com.taltanex.bus.domain.impl.member.RegisterEntity;
import com.taltanex.bus.domain.member.FindPassword;
import com.taltanex.bus.domain.member.Member;
import com.taltanex.bus.domain.member.MemberTicket;
import com.taltanex.bus.net.NetService;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * 对会员数据的业务操作
 */
public class MemberService {

	/**
	 * data gets the parsed Member only when no step throws; a "--NO_NET--" reply, a server error
	 * text or a RuntimeException from parsing all come back as error with a message.
	 */
	public static Result login(String name,String pass){
		Result result = new Result();
		try{
			String html = NetService.postMemberData(new LoginEntity(name, pass));
			html = FormatUtil.fixXML(html);			
			System.out.println("login result:" + html);
			if(html.equals("--NO_NET--"))
				throw new RuntimeException("无法连接到网络，请检查网络");
			
			// Runs before Member.parse so a rejected login reports the server's own text.
			checkLogin(html);
			
			Member member = Member.parse(html);
			result.data = member;
		}catch(RuntimeException e){	
			result.error = true;
			result.message = e.getMessage();
		}
		return result;
	}
	
	/**
	 * 检查登录消息中的出错信息
	 * @throws RuntimeException
	 */
	private static void checkLogin(String html) throws RuntimeException{
		String action = "GetLoginByUsersNameAndPassWordResult";
		String err = action + ">NO#" ;
		int p = html.indexOf(err);
		
		if(p >= 0){
			p += err.length();
			// For "<A>NO#Bad pass</A>" with A the action name, p lands after "#", indexOf(action,
			// p) finds the A inside "</A>", and minus 2 drops "</", giving "Bad pass"; a missing
			// closing tag makes substring throw, which login also catches.
			String msg = html.substring(p , html.indexOf(action, p) - 2);
			throw new RuntimeException(msg);
		}
	}
	
	public static Result register(String name,String pass,String phone,String email){
		Result result = new Result();
		try{
			RegisterEntity re = new RegisterEntity(name, pass, phone, email);
			String html = NetService.postMemberData(re);
			html = FormatUtil.fixXML(html);			
			System.out.println("register result:" + html);
			if(html.equals("--NO_NET--"))
				throw new RuntimeException("无法连接到网络，请检查网络");

			String reg = "Register966800UserResult" + ">";
			int p = html.indexOf(reg);
			if(p > 0){
				p += reg.length();
				// The marker ends in ">", so it also matches the tail of
				// "</Register966800UserResult>"; minus 2 drops "</", leaving only the text between
				// the tags.
				String response = html.substring(p , html.indexOf(reg, p) - 2);
				result.message = response;
				// Success is recognised only by the reply containing "恭喜"; that text stays in
				// message, and any other text becomes the error.
				if(response.contains("恭喜")){
					
				}else{
					throw new RuntimeException(response);
				}
			}else {
				throw new RuntimeException("返回数据中没有 " + reg);
			}
		}catch(RuntimeException e){	
			result.error = true;
			result.message = e.getMessage();
		}
		return result;
	}	
	
	/**
	 * 绑定订单到用户
	 */
	public static void contantOrder(Member member,String oid){
		// Every exception is only printed, so the caller never learns whether the order was
		// linked.
		try{
			ContantOrderEntity e = new ContantOrderEntity(oid, member.name, member.password);
			String result = NetService.postMemberData(e);
			System.out.println("绑定订单：" + result );
		}catch(Exception e){
			System.out.println("在绑定订单到用户时出错了！");
		}		
	}
	
	/**
	 * No catch here: exceptions from the request or fixXML reach the caller, while parse problems
	 * only shorten the returned list.
	 */
	public static List<MemberTicket> getMemberOrder(Member member){
		MemberTicketEntity e = new MemberTicketEntity(member.name,member.password);
		String html = NetService.postMemberData(e);
		html = FormatUtil.fixXML(html);
		System.out.println("get member ticket:" + html );
		return parseMemberTickets(html);
	}
	
    /**
     * Builds one MemberTicket per Table element: its start tag creates it, child tags fill its
     * fields, and its end tag appends it. Any exception stops parsing and returns what was
     * collected, possibly nothing; a field tag before any Table leaves ticket null and ends the
     * parse that way.
     */
    private static List<MemberTicket> parseMemberTickets(String result) {
    	List<MemberTicket> tickets = new ArrayList<MemberTicket>();
    	MemberTicket ticket = null;
        try {
            //创建xml解析器
            XmlPullParser pull = Xml.newPullParser();
            StringReader reader = new StringReader(result);

            pull.setInput(reader);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            //先获取当前解析器光标在哪
            int eventType = pull.getEventType();
            //直到文档的结尾处才停止解析
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT://判断当前事件是否是文档开始事件
                        break;
                    case XmlPullParser.START_TAG://判断当前事件是否是标签元素开始事件
                    	if(pull.getName().equals("Table")){//判断开始标签元素是否是Table 
                    		ticket = new MemberTicket();

                    	}else if(pull.getName().equals("OrderSn")){//判断开始标签元素是否是OrderSn
                            // The parser now sits on the text; the loop's final next() moves to
                            // the child's end tag, which the END_TAG case ignores.
                            eventType = pull.next();//让解析器指向 OrderSn 的值
                            ticket.orerId = pull.getText();//获取元素值	
                            
                    	}else if(pull.getName().equals("RealAmount")){//判断开始标签元素是否是RealAmount
                            eventType = pull.next();//让解析器指向 RealAmount 的值
                            ticket.price = pull.getText();//获取元素值                             
                    	}else if(pull.getName().equals("AddTime")){//判断开始标签元素是否是AddTime
                            eventType = pull.next();//让解析器指向 AddTime 的值
                            try{
                            	String date = pull.getText();
                            	// AddTime is seconds since the epoch, times 1000 for the
                            	// milliseconds Date expects, formatted in the default time zone;
                            	// an empty or non-numeric value leaves addDate unset and parsing
                            	// goes on.
                            	Date dd = new Date(Long.valueOf(date) * 1000); 
                            	ticket.addDate = sdf.format(dd);//获取元素值  
                            }catch(Exception e){
                            	System.out.println("解析 MemberTicket 的下单时间时出错：" + e.getMessage());
                            }
                    	}
                    	else if(pull.getName().equals("GoodsAttr")){//判断开始标签元素是否是GoodsAttr
                            eventType = pull.next();//让解析器指向 GoodsAttr 的值
                            
                            String p = pull.getText();
                            try{
                            	// For
                            	// {"StartPoint":"A","EndPoint":"B","SendDate":"D","SendTime":"T"}
                            	// range becomes "A - B" and date "D T"; a missing key throws and
                            	// leaves the fields not yet assigned unset.
                            	JSONObject json = new JSONObject(p);
                            	ticket.range = json.getString("StartPoint") + " - " + json.getString("EndPoint");
                            	ticket.date =  json.getString("SendDate") + " " + json.getString("SendTime");
                            }catch(Exception e){
                            	System.out.println("解析 MemberTicket 的区间时出错：" + e.getMessage());
                            }                            
                    	}else if(pull.getName().equals("Number")){//判断开始标签元素是否是Number
                            eventType = pull.next();//让解析器指向 Number 的值
                            ticket.number = pull.getText();//获取元素值   
                    	}
                        break;
                    case XmlPullParser.END_TAG://判断当前事件是否是标签元素结束事件	
                    	if(pull.getName().equals("Table")){
                    		tickets.add(ticket);
                    		System.out.println("增加一个bus：" +  ticket);
                    	}                   	
                        break;
                }
                //进入下一个元素并触发相应事件
                eventType = pull.next();
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        return tickets;
    
    }
	
	public static Result findPassword(FindPassword find){
		Result result = new Result();
		try{
			FindPasswordEntity e = new FindPasswordEntity(find);
			String html = NetService.postMemberData(e);
			html = FormatUtil.fixXML(html);			
			System.out.println("register result:" + html);
			if(html.equals("--NO_NET--"))
				throw new RuntimeException("无法连接到网络，请检查网络");
			
			// A non-null extracted reply becomes the message without setting error; null becomes
			// an error naming the entity's action.
			String response = BusHelper.getServerResponse(e, html);
			if(response == null)
				throw new RuntimeException("远程服务器接口调用出错：" + e.getActionName());
			
			result.message = response;

		}catch(RuntimeException e){	
			result.error = true;
			result.message = e.getMessage();
		}
		return result;
	}
}
