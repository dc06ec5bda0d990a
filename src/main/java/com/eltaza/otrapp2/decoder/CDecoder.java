/*
 * Connects the app to the native decode library and to a remote decode service. A request string
 * is sent to the main server, and if that fails or returns nothing, it is sent again
 * Base64-encoded to a proxy. Server replies and native results are then checked against known
 * error codes. The native results carry English text plus strId: tokens, and each token is turned
 * into a localized message by finding the string resource of that name through reflection. All
 * user-visible output, and the progress reported by native code, goes through DecoderLogger. The
 * static initializer must load the library and run initIDs before any native method can be called.
 */
package com.eltaza.otrapp2.decoder;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.http.ApiClient;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.util.Base64Encoder;
import com.eltaza.otrapp2.util.CacheFiles;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CDecoder{

    /**
     * The %s is filled with the raw request string in classicResponse.
     */
    private static final String STR_SERVER_URL = "http://decode-service.example/quelle_neu1.php?code=%s";
    /**
     * The %s is filled with the Base64 form of the request in proxyResponse.
     */
    private static final String STR_SERVER_PROXY_URL =
                "https://decode-proxy.example/_ah/api/api/v1/proxy?params=%s";

    /**
     * A server reply starting with this prefix carries a free-text message. checkServerError shows
     * the text that follows the prefix.
     */
    private static final String STR_RESPONSE_TOKEN = "MessageToBePrintedInDecoder";

	/**
	 * Binary name of the nested R.string class (hence the $). getResId looks string resource ids
	 * up in it by field name.
	 */
	private static final String STR_RES_CLASS_NAME = "com.eltaza.otrapp2.R$string";


    static{
        // The library has to be loaded before initIDs or any other native method runs, or the call
        // fails to link.
        System.loadLibrary("decode");
        initIDs();
    }

    /* This callback is called by the native code */
    private static void callback(int i){
        // The progress value from native code is passed to DecoderLogger unchanged.
        DecoderLogger.setProgress(i);
    }

    ////////////////////////
    // service
    ////////////////////////
    // every service method returns String

    static String fetchResponse(@NonNull Context context, @NonNull String strReq, boolean bEnglish){
        // The parameter text is appended directly to strReq with no separator added. The request
        // must therefore already end where a new parameter can start.
        if(bEnglish){
            // request in English
            strReq += "LN=EN&";
        }
        return classicResponse(context, strReq);
    }

    private static String classicResponse(@NonNull Context context, @NonNull String strReq){
        String strResp = "";

        InputStream inputStream = null;

        try{
            // Locale.US keeps the formatting independent of the device locale.
            String strUrl = String.format(Locale.US, STR_SERVER_URL, strReq);

            inputStream = ApiClient.getInstance(context).openUrlStreamOrEmpty(strUrl);
            byte[] bytes = new byte[1024];
            StringBuilder stringBuilder = new StringBuilder();
            int n;
            while((n = inputStream.read(bytes)) != -1){
                // ISO-8859-1 maps each byte to exactly one char, so a 1024-byte chunk boundary can
                // never split a character.
                String output = new String(bytes, 0, n, "iso-8859-1");
                stringBuilder.append(output);
            }
            strResp = stringBuilder.toString().trim();
            if(TextUtils.isEmpty(strResp)){
                // An empty reply is treated like a network failure, so control falls to the catch
                // block and the proxy is tried.
                throw new IOException("Empty response. Attempt through proxy.");
            }

            inputStream.close();

        }catch(IOException e){

            try{
                if(inputStream != null){
                    inputStream.close();
                }
            }catch(IOException ignore){
                // Try to close, even if caught exception already.
            }

            // Second try with proxy
            strResp = proxyResponse(context, strReq);

            if(!TextUtils.isEmpty(strResp)){
                // Success. Return the result we got
                return strResp;
            }

            // Error 99 means: No connection to the server!
            strResp = "Error 99";
        }
        return strResp;
    }

    private static String proxyResponse(@NonNull Context context, @NonNull String strReq){
        String strRespData = "";
        try{
            // this request is encoded
            strReq = Base64Encoder.encode(strReq);
            String strUrl = String.format(Locale.US, STR_SERVER_PROXY_URL, strReq);

            String response = ApiClient.getInstance(context).postUrl(strUrl);

            // parse
            JSONObject jObj = new JSONObject(response);
            // The proxy wraps the service reply in a JSON object. Only its data field is returned.
            strRespData = jObj.getString("data");

        }catch(JSONException e1){
            // A malformed JSON reply leaves strRespData empty, which makes classicResponse return
            // "Error 99".
            e1.printStackTrace();
        }
        return strRespData;
    }

    ////////////////////////
    // checks
    ////////////////////////

    /**
     * checks the string for error codes (by client)
     * and writes eventual error messages
     */
    static boolean checkRequestError(String messageFromClient, boolean bEnglish){
        boolean isOK = true;
        String engMessage = "";
        String resMessage = "";

        // Three client-side failures are recognised: null (memory error), "Error 100" (empty
        // data), and an empty string or "Error 98" (connection failed). Comparisons ignore case.
        if(messageFromClient == null){
            engMessage = "Error: Memory error!";
            resMessage = getString(R.string.er_mem_er, null);

        }else if(messageFromClient.compareToIgnoreCase("Error 100") == 0){

            engMessage = "Error: The data is empty!";
            resMessage = getString(R.string.er_data_empty, null);

        }else if(messageFromClient.length() == 0 || messageFromClient.compareToIgnoreCase("Error 98") == 0){

            engMessage = "Error: Connecting to the server failed!";
            resMessage = getString(R.string.er_req_resp, null);
        }
        String message = engMessage;
        // The localized text wins unless English is requested or the lookup produced nothing. Any
        // non-empty message makes the method return false.
        if(!bEnglish && resMessage.length() != 0){
            message = resMessage;
        }
        if(message.length() != 0){
            writeMessage(message);
            isOK = false;
        }
        return isOK;
    }

    /**
     * checks the string for error codes (by server)
     * and writes eventual error messages
     */
    static boolean checkServerError(String messageFromServer, boolean bEnglish){

        boolean isOK = true;
        String engMessage = "";
        String resMessage = "";

        // Check if the incoming string starts
        // with the response token
        if(messageFromServer.startsWith(STR_RESPONSE_TOKEN)){
            // extract the text message after that
            engMessage = messageFromServer.substring(STR_RESPONSE_TOKEN.length());

            if(engMessage.length() == 0){
                engMessage = "Error: The server reports an unknown error!";
                resMessage = getString(R.string.ser_unknown_error, null);
            }else{
                resMessage = engMessage;
            }

        }else if(messageFromServer.compareToIgnoreCase("Error 99") == 0){

            engMessage = "Error: No connection to the server!";
            resMessage = getString(R.string.ser_no_connection, null);

        }else if(messageFromServer.compareToIgnoreCase("Error 1") == 0){

            engMessage = "Error: Password or e-mail address is wrong!";
            resMessage = getString(R.string.ser_email_pwd, null);

        }else if(messageFromServer.compareToIgnoreCase("Error 2") == 0){

            engMessage = "Error: The server reports an connection error!";
            resMessage = getString(R.string.ser_connection, null);

        }else if(messageFromServer.compareToIgnoreCase("Error 3") == 0){

            engMessage = "Error: The file you would like to decode wasn't registered on the server!";
            resMessage = getString(R.string.ser_file_notreg, null);

        }else if(messageFromServer.compareToIgnoreCase("Error 4") == 0){

            engMessage = "Error: You are not entitled to decode this file!";
            resMessage = getString(R.string.ser_not_entitled, null);

        }else if(messageFromServer.compareToIgnoreCase("Error 5") == 0){

            engMessage = "Error: The maximum number your attempts to decode this file has been reached!";
            resMessage = getString(R.string.ser_max_attempts, null);

        }else if(messageFromServer.compareToIgnoreCase("Error 7") == 0){

            engMessage = "Error: This file is corrupted!";
            resMessage = getString(R.string.ser_file_corrupt, null);

        }else if(messageFromServer.compareToIgnoreCase("Error 8") == 0){

            engMessage = "Error: Correct please the date on the PC!";
            resMessage = getString(R.string.ser_correct_date, null);

        }else if(messageFromServer.contains(">Warning<")){
        
            engMessage = "Error on the server! Try later again please!";
            resMessage = getString(R.string.ser_try_later, null);
        
        }else if(messageFromServer.length() == 0 || messageFromServer.compareToIgnoreCase("Error 6") == 0){

            engMessage = "Error: No connection to the server or wrong reply!";
            resMessage = getString(R.string.ser_default, null);
        }

        // Strings matching none of the branches leave engMessage empty, so the method returns true
        // without writing anything.
        if(engMessage.length() != 0){
            String message = engMessage;
            if(!bEnglish && resMessage.length() != 0){
                message = resMessage;
            }
            writeMessage(message);
            isOK = false;
        }
        return isOK;
    }

    /**
     * checks the target file path
     * returns true  - if the path is empty, or the file exists and must not be over-written
     * returns false - otherwise
     * @param analysedResult result reported from native lib
     * @param forbidChanging if true, the savable file must not be over-written
     */
    public static boolean StopIfOutputFolderExists(String analysedResult, boolean forbidChanging){
        // Returning true tells the caller to stop: either no path was found, or the file exists
        // and overwriting is forbidden.
        String substring = getOutputFolderFromAnalysedResult(analysedResult);
        if(substring.length() == 0){
            writeMessage(R.string.output_path_empty,
                         null,
                         "Error: Path to the output file is empty!");
            return true;
        }
        File file = new File(substring);

        if(file.exists()){
            writeMessage(R.string.output_exists,
                     new Object[]{substring},
                     "The output file '" + substring + "' exists already!");
            if(forbidChanging){
                writeMessage(R.string.wontbe_overwritten,
                         null,
                         "It won't be overwritten! " + "(Change settings to allow that.)");
                return true;
            }
            writeMessage(R.string.willbe_overwritten,
                         null,
                         "It will be overwritten!");
        }
        return false;
    }

    private static String getOutputFolderFromAnalysedResult(String result){
        String substring = "";
        // Takes the text after the "File path:" marker and trims it. For example, "File is OK File
        // path: /sdcard/a.avi" yields /sdcard/a.avi. Without the marker, the result is empty.
        String[] split = result.split("File path:");
        if(split.length > 1){
            String s = split[1];
            substring = s.trim();
        }
        return substring;
    }

    /**
     * checks the result returned by fetch request
     * and writes it on the out
     * @param result result reported from native lib
     * @param bEnglish if English should be used
     * @param bCheck if check was done
     * @param callback DecoderViewCallback
     */
    static boolean handleCheckResult(String result, boolean bEnglish, boolean bCheck, DecoderViewCallback callback){
        boolean isSuccess = true;

        // Reports status 2 for a missing result, 0 when the result starts with "File is OK", and 1
        // when it contains "Error:". A result matching none of these returns true without calling
        // onCheckStatus.
        if(result == null || result.length() == 0){
            writeMessage(R.string.file_check_mem_er,
                         null,
                         "Error: Memory error while file checking!");
            callback.onCheckStatus(2);
            isSuccess = false;
        }else{
            String[] split = result.split("File path:");

            // Removes the file path part, so the path text is neither parsed for strId tokens nor
            // shown.
            if(split.length > 1){
                String s = split[0];
                result = s; // get the part before file path
            }
            String[] checkStrings = analyseCheckResult(result);
            String messageToPrint = getMessageToPrint(checkStrings, bEnglish, bCheck);

            writeMessage("\n" + messageToPrint);

            if(result.startsWith("File is OK")){
                callback.onCheckStatus(0);

                // return status success
                // for English and for not English as well
                isSuccess = !bEnglish;

            }else if(result.contains("Error:")){
                callback.onCheckStatus(1);
                isSuccess = false;
            }

        }
        return isSuccess;
    }

    /**
     * Splits string returned from the server by native lib
     * @param result result reported from native lib
     */
    private static String[] analyseCheckResult(String result){
        // Splits on & and then compacts the parts in place. Plain text parts are joined with
        // spaces into index 0, and the names after each "strId:" prefix are moved to indices 1
        // onward, with leftover slots set to empty. For example, "A&strId:x&B&strId:y" becomes ["A
        // B", "x", "y", ""].
        String[] checkStrings = result.split("&");
        StringBuilder strLoc = new StringBuilder();

        int i = 1;
        int p = 0;

        for(String strCheckLine : checkStrings){
            if(strCheckLine.length() != 0 && strCheckLine.contains("strId:")){
                // Removes the six-character "strId:" prefix.
                String substring = strCheckLine.substring(6).trim();
                checkStrings[i] = substring;
                // A part already read may still hold its original text; clearing it keeps stale
                // entries out of the token list.
                if(p > i){
                    checkStrings[p] = "";
                }
                i++;
            }else{
                if(p > 0){
                    strLoc.append(" ");
                }
                strLoc.append(strCheckLine);
                checkStrings[p] = "";
            }
            p++;
        }
        checkStrings[0] = strLoc.toString().trim();
        return checkStrings;
    }

    /**
     * checks the result of decoding and writes it out
     * @param context application Context
     * @param resultDecode result reported from native lib
     * @param bEnglish if English should be used
     */
    static void handleDecodeResult(@NonNull Context context,
                                   String resultDecode,
                                   boolean bEnglish,
                                   Uri uriInput,
                                   boolean deleteInput){
    	if(resultDecode == null || resultDecode.length() == 0){
            writeMessage(R.string.file_decode_mem_er,
                         null,
                         "Error: Memory error while file decoding!");
    	}else{
            // The whole decode result is parsed, because it carries no file-path suffix to strip.
            String[] checkStrings = analyseCheckResult(resultDecode);
            String messageToPrint = getMessageToPrint(checkStrings, bEnglish, false);

            writeMessage("\n" + messageToPrint);

            // On a successful decode, the cached input is removed if requested. DecoderLogger is
            // then given the destination path, read from the second quoted string in the result.
            if(resultDecode.contains("successful")){

                if(deleteInput && uriInput != null){
                    CacheFiles.removeFile(context, uriInput);
                }
                String savePath = getFileDstPathFromCheckString(resultDecode);
                DecoderLogger.notifyFinished(savePath);
            }

	    }
    }

    /**
     * Each incoming string in output array must
     * be the name of the key in resource -> return the value
     * @param checkStrings output of analyseCheckResult
     * @param bEnglish if English should be used
     * @param bCheck if check was done
     */
    private static String getMessageToPrint(String[] checkStrings, boolean bEnglish, boolean bCheck){
        String message = "";
        new StringBuilder("Check strings: ").append(AppUtils.joinStrings(checkStrings, ",")).append(" bEnglish=").append(bEnglish).append(" bCheck=").append(bCheck);
        AppUtils.onPause();
        // Returns the English text at index 0 when English is requested or no token follows.
        // Otherwise, the resource strings for the tokens are joined with spaces, stopping at the
        // first empty slot. If any lookup throws, the English text is returned instead.
        if(checkStrings == null || checkStrings.length == 0){
            return message;
        }

        // If one string only it must be English
        if(bEnglish || checkStrings.length == 1){
            return checkStrings[0];
        }

        StringBuilder stringBuilder = new StringBuilder();
        int i = -1;
        // start from index=0
        for(String strLine : checkStrings){
            i++;
            if(i == 0){
                // index 0 holds the English message
                continue;
            }
            if(strLine.length() == 0){
                break;
            }
            if(i > 1){
                stringBuilder.append(" ");
            }
            try{
                strLine = getStringFromRes(strLine, checkStrings[0], bCheck);
            }catch(Exception e) {
                return checkStrings[0];
            }
            stringBuilder.append(strLine);
        }
        message = stringBuilder.toString();
        return message;
    }

    private static String getStringFromRes(String strLine, String strCheck, boolean bCheck) throws Exception{
        new StringBuilder("getStringFromRes strLine=").append(strLine).append(" strCheck=") .append(strCheck).append(" bCheck=").append(bCheck);
        AppUtils.onStart();
        String strLocation = "";

        if(strLine != null){
            if(strLine.length() != 0){
                // Because && binds tighter than ||, file_size_saved takes this branch whether or
                // not bCheck is set, while file_ok_size needs bCheck.
                if(bCheck && strLine.contains("file_ok_size")
                    || strLine.contains("file_size_saved")){

                    String strSize = getSizeFromCheckString(strCheck);
                    // When no plain-digit size can be found, strLocation stays empty, and an empty
                    // string is appended for this token.
                    if(strSize.length() != 0){
                        // the size is passed as format argument

                        int resId = getResId(strLine);
                        if(resId == 0){
                            throw new Exception("Resource not found");
                        }

                        strLocation = getString(resId, new Object[]{strSize});
                        if(strLocation.length() == 0){
                            throw new Exception("Resource string not found");
                        }
                    }

                }else if(!bCheck && strLine.contains("decoded_ok")){

                    String strFileSrc = getFileSrcPathFromCheckString(strCheck);
                    String strFileDst = getFileDstPathFromCheckString(strCheck);

                    // The decoded_ok message needs both quoted paths. If either is missing, the
                    // token yields an empty string.
                    if(strFileSrc.length() != 0){
                        if(strFileDst.length() != 0){

                            int resId = getResId(strLine);
                            if(resId == 0){
                                throw new Exception("Resource not found");
                            }

                            strLocation = getString(resId, new Object[]{strFileSrc, strFileDst});
                            if(strLocation.length() == 0){
                                throw new Exception("Resource string not found");
                            }
                        }
                    }


                }else{
                    // Any other token is a resource name with no format arguments. A missing
                    // resource throws, which makes getMessageToPrint fall back to English.
                    int resId = getResId(strLine);
                    if(resId == 0){
                        throw new Exception("Resource not found");
                    }

                    strLocation = getString(resId, null);
                    if(strLocation.length() == 0){
                        throw new Exception("Resource string not found");
                    }
                }		
            }
        }
        return strLocation;		
    }

    /**
     * Resource strings always have the path
     * between the quotes.
     * Extracts the path to the source file
     */
    private static String getFileSrcPathFromCheckString(String strCheck){
        String result = "";
        if(strCheck.length() == 0){
            return result;
        }

        // Splitting on single quotes puts the first quoted text at index 1. For example, "from
        // 'a.otrkey' to 'b.avi'" splits into ["from ", "a.otrkey", " to ", "b.avi"].
        String[] split = strCheck.split("'");
        if(split.length > 2){
            String s = split[1];
            result = s;
        }
        return result;
    }

    /**
     * Resource strings always have the path
     * between the quotes.
     * Extracts the path to the destination file
     */
    private static String getFileDstPathFromCheckString(String strCheck){
        String result = "";
        if(strCheck.length() == 0){
            return result;
        }

        String[] split = strCheck.split("'");
        // The second quoted text sits at index 3, so at least four parts are needed. In the
        // example above, this gives b.avi.
        if(split.length > 3){
            String s = split[3];
            result = s;
        }
        return result;
    }

    private static String getSizeFromCheckString(String strLine){
        if(strLine == null){
            return "";
        }
        if(strLine.length() == 0){
            return "";
        }

        // Looks for the number between "Its size is" (or, failing that, "File size must be") and
        // the next "bytes.". For example, "Its size is 12345 bytes." gives 12345.
        String strLookUp = "Its size is";
        int indexOf = strLine.indexOf(strLookUp);
        if(indexOf < 0){
            strLookUp = "File size must be";
            indexOf = strLine.indexOf(strLookUp);
        }
        if(indexOf < 0){
            return "";
        }

        indexOf += strLookUp.length();
        strLookUp = "bytes.";
        int i = strLine.indexOf(strLookUp, indexOf);
        if(i < 0){
            return "";
        }
        String str = strLine.substring(indexOf, i);
        str = str.trim();
        if(str.length() == 0){
            return "";
        }

        // i.e. "637,903,717 " is not digit
        if(!TextUtils.isDigitsOnly(str)){
            return "";
        }

        return str;
    }

    /**
     * Finds the int constant in R.string whose field name equals strResName. It returns 0 if the
     * class or field is missing or the value is not an Integer, and callers treat 0 as not found.
     */
    private static int getResId(String strResName){
        AppUtils.onStart();
        int resId = 0;
        try{
            Class<?> c = Class.forName(STR_RES_CLASS_NAME);
            if(c != null){
                Field f = c.getField(strResName);
                if(f != null){
                    // The field is static, so the object passed to get is ignored.
                    Object o = f.get(new Object());
                    if(o != null){
                        if(o instanceof Integer){
                            Integer i = (Integer)o;
                            resId = i.intValue();
                        }
                    }
                }
            }
        }catch (Exception e) {
            new StringBuilder("getResId e=").append(e.toString());
            AppUtils.onStart();
        }
        return resId;
    }

    /**
     * An empty name is ignored. A message is written only if the file existed and deleteQuietly
     * reports it removed, and no exception escapes.
     */
    public static void deleteFile(String strFileName){
        if(strFileName.length() == 0){
            return;
        }
        File file = new File(strFileName);
        if(file.exists()){
            if(org.apache.commons.io.FileUtils.deleteQuietly(file)){
                writeMessage(R.string.file_removed, null, "The input file was deleted.");
            }
        }
    }

    ///////////////////
    // JNI
    ///////////////////
    
    private static void writeMessage(String message){
        // Empty text is skipped, so callers can pass unset messages without producing blank
        // output.
        if(message.length() == 0){
            return;
        }
        DecoderLogger.sendMessage(message);
    }

    private static String getString(int resId, Object[] args){
        return DecoderLogger.formatMessage(resId, args);
    }

    public static String getString(int resId, Object[] args, String strDefault){
        return DecoderLogger.formatMessageWithDefault(resId, args, strDefault);
    }

    public static void writeMessage(int resId, Object[] args){
        DecoderLogger.printMessage(resId, args);
    }

    /**
     * strDefault holds the English text passed along with the resource id.
     */
    private static void writeMessage(int resId, Object[] args, String strDefault){
        DecoderLogger.printMessageWithDefault(resId, args, strDefault);
    }

    /**
     * FOLLOWING FUNCTIONS ARE FOR THE NATIVE ONES !!!
     */

    private static native void initIDs();
    /**
     * Native entry points. They can be called only after the static initializer has loaded the
     * library and run initIDs.
     */
    public static native String getRequest(String strFileSrc, String strEmail, String strPwd);
    public static native String checkOTRFile(String strCleanReply,
                                             boolean bShowLoc,
                                             boolean bCheck,
                                             String pathOut,
                                             long lengthSavable);
    public static native String checkOTRFileDescr(boolean bShowLoc,
                                                  boolean bCheck,
                                                  long fdDecoder);
    public static native String decodeFile(String strSend);
    public static native String decodeFileDescr(String strSend);
    public static native long getFileDescriptorLength(FileDescriptor fd);
    public static native boolean giveFileDescriptors(FileDescriptor fdLog,
                                                     FileDescriptor fdSettings);
    public static native boolean giveFileDescriptor(FileDescriptor fdLog);

}
