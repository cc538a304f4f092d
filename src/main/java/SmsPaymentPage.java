/**
 * Adapts BaseForm to SMS billing. smsInfo is built from slices of the subclass's pay code plus a
 * mode string, and the channel code, destination and per-message price are read from it.
 * refreshInfo rebuilds smsInfo before delegating. purchase runs the base purchase and, on 0 with a
 * free number and content present, shows two confirmations and sends one verification message
 * before marking the item purchased. The static smsSent flag is shared by all instances and shifts
 * the message counts shown.
 */
public abstract class SmsPaymentPage extends BaseForm {
   
   /**
    * This runs during field initialisation, so getPayCode must already return at least 8
    * characters here; a shorter code makes substring throw StringIndexOutOfBoundsException.
    */
   SmsInfo smsInfo =
         SmsGateway.buildInfo(getPayCode().substring(0, 3),
               getPayCode().substring(3, 6),
               getPayCode().substring(6, 8),
               getPayCode().substring(8),
               "2");

   public int priority = 2;
   
   public String getTitleHint(){
      return "点击“点播”，";
   }

   public String getExtra() {
      return "";
   }

   public String getChannelCode() {
      return smsInfo.getContent();
   }

   public String getServiceCode() {
      return "888";
   }

   public String getDestination() {
      return smsInfo.getNumber();
   }

   public int getPricePerMessage(int heroSerial) {
      return smsInfo.getPrice();
   }

   public int getFreeCount() {
      return 0;
   }

   public int getDiscount() {
      return 0;
   }

   public int getTextColor() {
      return 0xFFFFFF;
   }

   public int getExtraFlags() {
      return 0;
   }
   
   public void onReset(){
      super.onReset();
   }
   public abstract String getPayCode();
   
   private String buildConfirmText(String smsContent){
      StringBuffer sb = new StringBuffer();
      sb.append("是否允许程序“").append(getGameName()).append("”向号码").append(smsContent).append("发送免费短信？");
      return sb.toString();
   }

   public abstract String getGameName();

   public boolean refreshInfo(int heroSerial){
	   // Only pay type 4 selects mode "4"; every other type falls back to "2", the same mode the
	   // field initialiser uses.
	   if(getPayType(heroSerial)==4)
		   smsInfo = SmsGateway.buildInfo(getPayCode().substring(0, 3),
	               getPayCode().substring(3, 6),
	               getPayCode().substring(6, 8),
	               getPayCode().substring(8),
	               "4");
	   else
		   smsInfo = SmsGateway.buildInfo(getPayCode().substring(0, 3),
	               getPayCode().substring(3, 6),
	               getPayCode().substring(6, 8),
	               getPayCode().substring(8),
	               "2");
	   return super.refreshInfo(heroSerial);
	}

   /**
    * The flag is static, so once set it holds for every page; nothing in this class sets it back
    * to false.
    */
   static boolean smsSent = false;
   public int purchase(int heroSerial) {
      int result = super.purchase(heroSerial);
      if (result == 0) {
         if(smsInfo.getFreeNumber() != null && smsInfo.getFreeContent() != null) smsSent = true;
         if (smsSent) {
            if (!showConfirm(
                  buildPurchaseMessage(heroSerial),
                  new String[]{"点播","取消"})) {
               // A base result of 0 becomes 2 when the user declines either dialog or verification
               // fails, and markPurchased is then skipped.
               return 2;
            }
            if (!showConfirmDialog(buildConfirmText(smsInfo.getFreeNumber()),
                  new String[]{"确定","取消"}, 0, true, false, true)) {return 2;}
            StringBuffer sb = new StringBuffer();
            // The verification text is the free content, a dash and the item price, so content ABC
            // with price 4 sends "ABC-4".
            sb.append(smsInfo.getFreeContent()).append("-").append(prices[heroSerial]);
            if (!SmsChargeSender.verify(sb.toString(), smsInfo.getFreeNumber())) {
               return 2;
            }
            markPurchased(heroSerial);
         }
      }
      return result;
   }

   public boolean isValid(int heroSerial) {
      return SmsChargeSender.verify(getChannelCode(), getDestination());
   }
   
   public String buildPurchaseMessage(int heroSerial) {
      StringBuffer sb = new StringBuffer();
      sb.append(getProductName(heroSerial)).append(
            getProductDescription(heroSerial));
      // The message count comes from integer division: price 6 at 2 per message reads 3, but price
      // 5 at 2 also reads 2.
      sb.append("|需").append(prices[heroSerial] / getPricePerMessage(heroSerial)).append("条收费短信，");
      sb.append(getPricePerMessage(heroSerial)).
         append("元/条，合计").append(prices[heroSerial]).append("元(不含通信费)，客服电话：010-00000000-000。");
      sb.append('|').append(smsInfo.getDescription());
      sb.append("|").append("您已经发送").append(paidAmount / getPricePerMessage(heroSerial)).append("条短信，");
      // The remaining count always adds one for the free first message, so price 6, paid 2, at 2
      // per message gives (6-2)/2+1 = 3.
      sb.append("还需发送").append(((prices[heroSerial] - paidAmount) / getPricePerMessage(heroSerial)) + 1).append("条短信，");
      sb.append("第一条免费短信是用来接收免费游戏信息。");
      return sb.toString();
   }
   
   public String buildSummaryMessage(int heroSerial) {
       StringBuffer sb = new StringBuffer();
       sb.append("|需").append(prices[heroSerial] / getPricePerMessage(heroSerial)).append("条收费短信，");
       sb.append(getPricePerMessage(heroSerial)).
          append("元/条，合计").append(prices[heroSerial]).append("元(不含通信费)，客服电话：010-00000000-000。");
       sb.append('|').append(smsInfo.getDescription());
       if(SmsPaymentPage.smsSent){
          // A sent free message counts toward the sent total but not the remaining one: price 6,
          // paid 2, at 2 per message shows 2 sent and 2 left.
          sb.append("|").append("您已经发送").append(1+paidAmount / getPricePerMessage(heroSerial)).append("条短信，");
          sb.append("还需发送").append((prices[heroSerial] - paidAmount) / getPricePerMessage(heroSerial)).append("条短信，");
          sb.append("第一条免费短信是用来接收免费游戏信息。");
       }else{
       sb.append("|").append("您已经发送").append(paidAmount / getPricePerMessage(heroSerial)).append("条短信，");
       sb.append("还需发送").append((prices[heroSerial] - paidAmount) / getPricePerMessage(heroSerial)).append("条短信。");
       }
       return sb.toString();
    }
   
   public String[] getButtonLabels() {
      return new String[]{"点播","返回"};
   }

   public int getSmsCount(int heroSerial) {
      if (SmsPaymentPage.smsSent) {
         // The free verification message is counted only when smsSent is set, which matches the
         // totals in buildSummaryMessage.
         return (paidAmount / getPricePerMessage(heroSerial)) + 1;
      }
      return paidAmount / getPricePerMessage(heroSerial);
   }

   public void afterPurchase(int heroSerial) {
      super.afterPurchase(heroSerial);
   }


}
