/*
 * Groups the string values passed as tags, pages, blocks, seats and codes when the app reports
 * pingbacks. Every field is a public static String without final, so none is a compile-time
 * constant: each read fetches the field's current value. Several names share one value, so a value
 * received elsewhere does not by itself show which name produced it.
 */
package com.iqiyi.amoeba.pingback;

public class StatConstants {

  public static String yjswjWjqTag = "wn_yjswj_wjq";
  public static String zcdTag = "wm_zcd";
  /**
   * codeOne, statusOne, flagOne and endTypeAuto all hold "1", so these groups are told apart only
   * by where a value is used, not by the value itself.
   */
  public static String codeOne = "1";
  public static String codeTwo = "2";
  public static String statusOne = "1";
  public static String statusTwo = "2";
  public static String codeThree = "3";
  public static String codeFour = "4";
  /** Values of the player's "endtp": how a play ended. */
  public static String endTypeAuto = "1";
  /**
   * These continue the sequence to "4". sendEndPlay forwards whatever the caller stored under
   * endtp, with no check against this set.
   */
  public static String endTypeSwitch = "2";
  public static String endTypeBack = "3";
  public static String endTypeLast = "4";

  public static String xthtanTag = "wn_xthtan";
  public static String btlhtanTag = "wn_btlhtan";
  public static String zcdanzTag = "wn_zcdanz";
  public static String yjsanTag = "wn_yjsan";
  public static String wyfsanTag = "wn_wyfsan";
  public static String yqhyanTag = "wn_yqhyan";
  public static String dkbzanTag = "wn_dkbzan";
  public static String dkqxglanTag = "wn_dkqxglan";
  public static String grxxbcanTag = "wn_grxxbcan";
  public static String qkyxanTag = "wn_qkyxan";
  public static String djcsanTag = "wn_djcsan";
  public static String sbqfsTag = "wn_sbqfs";
  public static String sbqqxTag = "wn_sbqqx";
  public static String yjsbjanTag = "wn_yjsbjan";
  public static String yjsqxanTag = "wn_yjsqxan";
  public static String yjsscanTag = "wn_yjsscan";
  public static String gxwjanTag = "wn_gxwjan";
  public static String qxgxwjanTag = "wn_qxgxwjan";

  public static String syTag = "wn_sy";
  public static String grxxanTag = "wn_grxxan";
  public static String grxxtxxgTag = "wn_grxxtxxg";
  public static String grxxncxgTag = "wn_grxxncxg";
  public static String zcdBzTag = "wn_zcd_bz";
  public static String zcdGyTag = "wn_zcd_gy";
  public static String yqhyLyfxTag = "wn_yqhy_lyfx";
  public static String yqhyRdfxTag = "wn_yqhy_rdfx";

  /**
   * Chinese-text labels, one for each category named by its field. Unlike the tags, they have no
   * wn_ prefix.
   */
  public static String videoLabel = "视频";
  public static String audioLabel = "音频";
  public static String imageLabel = "图片";
  public static String appLabel = "应用";
  public static String fileLabel = "文件";
  public static String cameraPhotoLabel = "相机照片";
  public static String allAlbumLabel = "全部相册";
  public static String installedLabel = "已安装";
  public static String uninstalledLabel = "未安装";

  /**
   * The flags skip 2, 3, 7 and 8.
   */
  public static String flagOne = "1";
  public static String flagFour = "4";
  public static String flagFive = "5";
  public static String flagSix = "6";
  public static String flagNine = "9";

  public static String fswjTag = "wn_fswj";
  public static String yqazTag = "wn_yqaz";
  public static String grxxTag = "wn_grxx";
  public static String bzTag = "wn_bz";
  public static String gyTag = "wn_gy";
  public static String tzlTag = "wn_tzl";
  public static String tsxxTag = "wn_tsxx";
  public static String wjylTag = "wn_wjyl";
  public static String bfqTag = "wn_bfq";
  public static String playerBackTag = "wn_bfqfhan";

  /**
   * Values in this group extend a base tag with a further underscore segment; fswjSpTag, for
   * example, builds on the base of fswjTag.
   */
  public static String fswjTpXjzpTag = "wn_fswj_tp_xjzp";
  public static String fswjSpTag = "wn_fswj_sp";
  public static String fswjYpTag = "wn_fswj_yp";
  public static String fswjYyYazTag = "wn_fswj_yy_yaz";
  public static String fswjWjTag = "wn_fswj_wj";

  public static String yjswjTpTag = "wn_yjswj_tp";
  public static String yjswjSpTag = "wn_yjswj_sp";
  public static String yjswjYpTag = "wn_yjswj_yp";
  public static String yjswjYyYazTag = "wn_yjswj_yy_yaz";
  public static String yjswjWjTag = "wn_yjswj_wj";
  public static String yqazRdTag = "wn_yqaz_rd";

  public static String fswjTpQbxcTag = "wn_fswj_tp_qbxc";
  public static String fswjYyWazTag = "wn_fswj_yy_waz";
  public static String yjswjYyWazTag = "wn_yjswj_yy_waz";
  public static String fswjSbqTag = "wn_fswj_sbq";
  public static String fswjWjqTag = "wn_fswj_wjq";

  /**
   * These repeat values already defined above under other names. senderBlock equals fswjWjqTag,
   * receiverBlock equals yjswjWjqTag, documentSenderPage equals fswjYpTag, audioSenderPage equals
   * fswjSpTag, apkSenderPage equals fswjWjTag, and each receiver page equals the matching yjswj
   * tag. Reassigning one name does not change its twin.
   */
  public static String senderBlock = "wn_fswj_wjq";
  public static String receiverBlock = "wn_yjswj_wjq";
  public static String documentSenderPage = "wn_fswj_yp";
  public static String documentReceiverPage = "wn_yjswj_yp";
  public static String audioSenderPage = "wn_fswj_sp";
  public static String audioReceiverPage = "wn_yjswj_sp";
  public static String apkSenderPage = "wn_fswj_wj";
  public static String apkReceiverPage = "wn_yjswj_wj";

  /**
   * Each BLOCK value extends its page value with a suffix: PAGE_LOCAL "wn_bdwj" pairs with
   * BLOCK_LOCAL "wn_bdwj_lb", and RPAGE_PHOTO "wn_fswj_tp" pairs with BLOCK_PHOTO "wn_fswj_tp_xc".
   * SUB_RPAGE_FOLDER likewise builds on RPAGE_PHOTO.
   */
  public static String PAGE_LOCAL = "wn_bdwj";
  public static String PAGE_HOTSPOT = "wn_rdwj";
  public static String BLOCK_LOCAL = "wn_bdwj_lb";
  public static String BLOCK_HOTSPOT = "wn_rdwj_lb";
  public static String RPAGE_PHOTO = "wn_fswj_tp";
  public static String RPAGE_PHOTO_NO_TABS = "wn_fswj_tp_wbq";
  public static String BLOCK_PHOTO = "wn_fswj_tp_xc";
  public static String BLOCK_PHOTO_NO_TABS = "wn_fswj_tp_xc_wbq";
  public static String RPAGE_MULTI_SELECT = "wn_tp_duox";
  public static String RPAGE_SINGLE_SELECT = "wn_tp_danx";
  public static String BLOCK_MULTI_SELECT = "wn_tp_duox_lb";
  public static String BLOCK_SINGLE_SELECT = "wn_tp_danx_lb";
  public static String BLOCK_RECEIVERS = "wn_fswj_jsf";
  public static String SUB_RPAGE_FOLDER = "wn_fswj_tp_wjj";

  /**
   * Seat values have no page prefix after wn_, so one value can be reported from several pages.
   */
  public static String RSEAT_PHOTO_TAB = "wn_zptab";
  public static String RSEAT_ALBUM_TAB = "wn_xctab";
  public static String RSEAT_SELECT = "wn_xzan";
  public static String RSEAT_DESELECT = "wn_qxxzan";
  public static String RSEAT_UNSELECT = "wn_wxzan";
  public static String RSEAT_SEND = "wn_fsan";
  public static String SEAT_SELECT = "wn_xzwj";
  public static String SEAT_UNSELECT = "wn_qxxzwj";

  /**
   * Like the seat values, these carry only the wn_ prefix and no page segment.
   */
  public static String EVENT_EDIT = "wn_bjan";
  public static String EVENT_CANCEL_EDIT = "wn_qxbjan";
  public static String EVENT_REMOVE = "wn_scan";

}
