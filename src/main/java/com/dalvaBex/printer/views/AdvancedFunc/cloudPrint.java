/*
 * Screen that controls a networked receipt printer through an HTTP service at host:port. Its
 * buttons post form-encoded requests carrying a fixed byte string, free text or a test order, and
 * LoadPrintersTask fetches the list of connected device IDs into a spinner. onCreate must run
 * bindViews before bindListeners, because every listener reads the view fields that bindViews
 * fills. Posts run on a plain background thread and pass the server's reply back to resultView
 * through runOnUiThread. The printer list goes through an AsyncTask whose onPostExecute fills the
 * spinner on the main thread, and the spinner's selected item supplies the deviceId for every
 * request.
 */
package com.dalvaBex.printer.views.AdvancedFunc;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dalvaBex.printer.R;
import com.dalvaBex.printer.views.CustomController.BaseAndPermission;
import com.dalvaBex.printer.views.CustomController.ButtonBgUi;
import com.dalvaBex.printer.views.CustomController.TopBar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class cloudPrint extends BaseAndPermission {
    private Spinner printerSpinner;
    private Switch hexSwitch;
    private ButtonBgUi loadPrintersButton;
    private ButtonBgUi printStatusButton;
    private ButtonBgUi openDrawerButton;
    private ButtonBgUi testPrintButton;
    private ButtonBgUi sendButton;
    private ButtonBgUi cutPaperButton;
    /**
     * Mirrors the hex switch state; it is set only in the switch listener, which reads it right
     * away to choose which way to convert the text.
     */
    private Boolean hexEnabled = false;

    private TopBar topBar;
    private EditText contentEdit;
    private TextView resultView;

    private ArrayAdapter adapter;

    /**
     * Plain text captured when hex mode turns on and put back when it turns off, so any edits made
     * while in hex mode are not carried back.
     */
    private String savedText = "";

    /**
     * Outer activity reference that LoadPrintersTask uses to build spinner adapters, because
     * inside the inner class 'this' would be the task.
     */
    private Context context = cloudPrint.this;

    private String host = System.getProperty("cloudPrint.host", "203.0.113.10");
    private String port = System.getProperty("cloudPrint.port", "5000");

    // 默认设备的ID
    private String defaultDeviceId = "e5227a94c0a5";
    // 为true时，下拉列表只显示默认设备ID
    private boolean useDefaultDevice = true;

    /**
     * Limits an Editable to hex characters. After each change it tests the whole text against the
     * pattern and, if it fails, deletes only the last character, which assumes the bad character
     * was just typed at the end. Empty text passes because of the *, and commas pass because they
     * sit inside the character class.
     */
    private TextWatcher hexInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                String str = s.toString();
                Pattern pt = Pattern.compile("[0-9,a-f,A-F]*");
                Matcher mc = pt.matcher(str);
                if (!mc.matches()) {
                    // Example: "1G" fails the match, so "G" is removed and "1" remains; a space
                    // also fails, so spaced hex cannot be typed through this watcher.
                    s.delete(str.length() - 1, str.length());
                }
            }
            catch (Exception e) {

            }
        }
    };

    /**
     * Static, so it is shared by every LoadPrintersTask and activity instance; fetchText's worker
     * thread writes it and the caller reads it after join, and a fetch that throws sets it to null.
     */
    private static String lastResponse = "";
    /**
     * Starts the request on a new thread and returns at once, so callers get no result; the
     * outcome shows only in resultView. An empty url ends the thread before any connection is
     * opened.
     */
    private void postRequest(final String url, final JSONObject jsonParam) throws UnsupportedEncodingException {
        final Thread thread = new Thread (new Runnable () {
            HttpURLConnection con = null;
            PrintWriter printWriter = null;
            BufferedReader br = null;
            // State is kept in fields of the Runnable rather than in locals so the nested UI
            // Runnables can read response even though it is reassigned.
            StringBuilder sb = new StringBuilder();
            String line = "";
            String response = "";
            @Override
            public void run () {
                try {
                    if (url.equals("")) {
                        return;
                    }
                    URL mURL = new URL(url);
                    Log.e("run: ", url);
                    con = (HttpURLConnection) mURL.openConnection();
                    con.setRequestMethod("POST");
                    con.setConnectTimeout(5000);
                    con.setDoInput(true);
                    con.setUseCaches(false);
                    con.setDoOutput(true);
                    con.setRequestProperty("connection", "keep-alive");
                    con.setRequestProperty("Charsert", "UTF-8");
                    con.connect();

                    // Turns the JSON into a form-style body: each value is URL-encoded in UTF-8
                    // and the pairs are joined with '&'. For example, {deviceId:"d1", msg:"a b"}
                    // gives deviceId=d1&msg=a+b, with the pair order following the JSONObject's
                    // key iteration.
                    String postUrlParams = "";
                    Iterator it = jsonParam.keys();
                    while (it.hasNext()) {
                        String key = it.next().toString();
                        if (postUrlParams.equals("")) {
                            postUrlParams = postUrlParams + key + "=" + URLEncoder.encode(jsonParam.getString(key), "UTF-8");
                        } else {
                            postUrlParams = postUrlParams + "&" + key + "=" + URLEncoder.encode(jsonParam.getString(key), "UTF-8");
                        }
                    }
                    Log.e("run: ", postUrlParams);
                    // Closing the writer finishes the request body before getResponseCode waits
                    // for the server's status.
                    printWriter = new PrintWriter(con.getOutputStream());
                    printWriter.print(postUrlParams);
                    printWriter.flush();
                    printWriter.close();
                    int responseCode = con.getResponseCode();
                    // Only a 200 reply is read from the normal stream; any other status is read
                    // from the error stream so the server's error text still reaches resultView.
                    if (responseCode == con.HTTP_OK) {
                        br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        response = sb.toString().trim();
                        System.out.println("response" + response);

                        // Views may only be changed on the main thread, so the reply is posted
                        // there instead of being set from this worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resultView.setText(response);
                            }}
                        );
                    } else {
                        br = new BufferedReader(new InputStreamReader(con.getErrorStream(), "utf-8"));
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        response = sb.toString().trim();
                        System.out.println("response" + response);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resultView.setText(response);
                            }}
                        );
                    }
                } catch (Exception e) {
                    // Network and I/O failures are only printed; resultView keeps its previous
                    // text.
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including the early return for an empty url, and closes
                    // the reader and the connection only if they were created.
                    try {
                        if (br != null) {
                            br.close();
                        }
                        if (con != null) {
                            con.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /// <summary>
    /// 监听
    /// </summary>
    private void bindListeners(){
        // Selection changes are ignored; each click handler reads the selected item at the moment
        // of the click instead.
        printerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The status, drawer and cut buttons share one request shape: the selected deviceId plus a
        // fixed byte string as escText, posted to PrintEsc. Only that string differs between them.
        printStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (printerSpinner.getSelectedItem() == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    // Read at click time, so the request targets whatever the spinner shows then,
                    // which a later list load may have replaced.
                    jsonObject.put("deviceId", printerSpinner.getSelectedItem().toString());
                    jsonObject.put("escText","1f 1b 1f 67");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    postRequest("https://" + host + ":" + port + "/printer/PrintEsc", jsonObject);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        openDrawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (printerSpinner.getSelectedItem() == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("deviceId", printerSpinner.getSelectedItem().toString());
                    jsonObject.put("escText", "1B 70 00 1E FF 00");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    postRequest("https://" + host + ":" + port + "/printer/PrintEsc", jsonObject);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        cutPaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (printerSpinner.getSelectedItem() == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("deviceId", printerSpinner.getSelectedItem().toString());
                    jsonObject.put("escText", "1b 4a f0 1d 56 01");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    postRequest("https://" + host + ":" + port + "/printer/PrintEsc", jsonObject);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        // The test request carries only deviceId and goes to TestPrintOrder.
        testPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (printerSpinner.getSelectedItem() == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("deviceId", printerSpinner.getSelectedItem().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    postRequest("https://" + host + ":" + port + "/printer/TestPrintOrder", jsonObject);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (printerSpinner.getSelectedItem() == null) {
                    return;
                }
                // The hex switch chooses the endpoint. In hex mode the text is stripped of
                // whitespace and sent as escText to PrintEsc, so "1B 70 00" becomes "1B7000".
                // Otherwise the text goes unchanged as msg to PrintString.
                if(hexSwitch.isChecked()) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("deviceId", printerSpinner.getSelectedItem().toString());
                        jsonObject.put("escText", removeWhitespace(contentEdit.getText().toString()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        postRequest("https://" + host + ":" + port + "/printer/PrintEsc", jsonObject);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("deviceId", printerSpinner.getSelectedItem().toString());
                        jsonObject.put("msg", contentEdit.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        postRequest("https://" + host + ":" + port + "/printer/PrintString", jsonObject);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        loadPrintersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An AsyncTask instance can execute only once, so each click builds a new task.
                new LoadPrintersTask().execute(0);
            }
        });
        hexSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on saves the current text and replaces it with spaced hex;
                // turning it off restores the saved text. Example: "AB" becomes "41 42 " and then
                // goes back to "AB".
                hexEnabled = isChecked;
                if (hexEnabled) {
                    savedText = contentEdit.getText().toString();
                    contentEdit.setText(toHexString(contentEdit.getText().toString()));
                } else {
                    contentEdit.setText(savedText);
                }

            }
        });

        topBar.setOnClickTopBar(new TopBar.OnTopBarClickListener() {
            @Override
            public void onRightClick() {
            }
            @Override
            public void onLeftClick() {
                // The left top bar action closes the screen.
                finish();
            }
        });
    }

    private void bindViews(){
        hexSwitch = findViewById(R.id.hex_switch);
        topBar = findViewById(R.id.topBar);
        contentEdit = findViewById(R.id.content_edit);

        resultView = findViewById(R.id.textView);

        // buttons start
        printStatusButton = findViewById(R.id.printer_status);  //查询打印机状态
        openDrawerButton = findViewById(R.id.openDrawer); // 打开钱箱
        testPrintButton = findViewById(R.id.testPrint);  // 测试打印（发送打印语句）
        sendButton = findViewById(R.id.slip_placement_button);  //打印小票
        loadPrintersButton = findViewById(R.id.testRequest2);  //查询连接的打印机有哪些
        cutPaperButton = findViewById(R.id.cutPaper); // 切纸
        // buttons end

        printerSpinner = findViewById(R.id.printer_selector);

        // Fetches the list once at start; the spinner stays empty until onPostExecute fills it, so
        // the request buttons do nothing before then.
        LoadPrintersTask loadPrintersTask = new LoadPrintersTask();
        loadPrintersTask.execute(0);// 在onCreate的时候加载一次
        // 除了第一次加载之外，只有用户点击loadPrintersButton的时候加载

    }

    /// <summary>
    ///去除字符串中的空格、回车、换行符、制表符
    /// </summary>
    /// <param name="str"></param>
    /// <returns></returns>
    public String removeWhitespace(String str) {
        // The \s* alternative already covers \r and \n, and it also matches the empty string,
        // which replaceAll replaces with nothing. The result is the input with all whitespace
        // removed, and null gives an empty string. Example: " 1B 70\n00" becomes "1B7000".
        String output = "";
        if (str != null) {
            Pattern p = Pattern.compile("\\s*|\r|\n");
            Matcher m = p.matcher(str);
            output = m.replaceAll("");
        }
        return output;
    }

    /// <summary>
    /// 字符串转Hex
    /// </summary>
    /// <param name="binaryString"></param>
    /// <returns></returns>
    public String toHexString(String binaryString) {
        // Takes the string's bytes in the platform default charset and writes two uppercase hex
        // digits per byte, each followed by a space. The result therefore ends with a space, and
        // an empty input gives "".
        String hexStr = "0123456789ABCDEF";
        String hex = "";
        char[] hexCharArrays = hexStr.toCharArray();
        StringBuilder stringBuilder = new StringBuilder("");
        byte[] bearray = binaryString.getBytes();
        for (int i = 0; i < bearray.length; i++){
            // 高4位和低4位各转成一个十六进制字符，后跟空格
            stringBuilder.append(hexCharArrays[(bearray[i] >> 4) & 0x0F]);
            stringBuilder.append(hexCharArrays[bearray[i] & 0x0F]);
            stringBuilder.append(' ');
        }
        hex = stringBuilder.toString();
        return hex;
    }

    /**
     * doInBackground runs fetchPrinters off the main thread, and onPostExecute hands the text to
     * showPrinters on the main thread, so only showPrinters touches views.
     */
    public class LoadPrintersTask extends AsyncTask<Integer, Integer, String> {
        protected String fetchPrinters(Integer... integers){
            String queryConnectedPritersUrl = "https://" + host + ":" + port + "/Printer/GetConnectionPrinter";
            String getRet = null;
            try {
                getRet = fetchText(queryConnectedPritersUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return getRet;
        }

        /**
         * Starts a worker thread and joins it at once, so the call blocks its caller until the GET
         * finishes or times out (3 s to connect, 5 s per read). The worker passes its result back
         * through the static lastResponse. If the wait is interrupted, the interrupt flag is
         * restored and lastResponse is returned immediately.
         */
        public String fetchText(String url) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // url是地址
                    HttpURLConnection connection = null;
                    BufferedReader bufferedReader = null;
                    try {
                        // Any failure here, including a non-200 status that makes getInputStream
                        // throw, is printed, and lastResponse becomes null.
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestMethod("GET");
                        connection.setDoInput(true); //标识可接受数据
                        connection.setDoOutput(false); //标识可传递数据
                        connection.setUseCaches(false); //每次都是最新内容
                        connection.setAllowUserInteraction(false);
                        connection.setConnectTimeout(3000);
                        connection.setReadTimeout(5000);
                        connection.connect();
                        bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                        StringBuilder sb = new StringBuilder();
                        String line = "";
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line);
                        }
                        lastResponse = sb.toString().trim();
                    } catch (Exception e) {
                        e.printStackTrace();
                        lastResponse = null;
                    } finally {
                        try {
                            if (bufferedReader != null) {
                                bufferedReader.close();
                            }
                            if (connection != null) {
                                connection.disconnect();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            thread.start();
            // 等待请求完成，再返回本次的结果
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return lastResponse;
        }

        /**
         * Expects JSON whose "result" value holds one device ID per line, so {"result":"p1\np2"}
         * fills the spinner with p1 and p2. Unparseable JSON or a missing key leaves the array
         * empty, and an empty array keeps the current adapter. For any non-null response the raw
         * text is shown in resultView.
         */
        protected void showPrinters(String responseResult) {
            super.onPostExecute(responseResult);
            if (responseResult != null) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(responseResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String[] printers = {};
                if (jsonObject != null) {
                    try {
                        printers = jsonObject.get("result").toString().split("\\n");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                resultView.setText(responseResult.toString());
                if (printers != null) {
                    if (printers.length != 0) {
                        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, printers);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        printerSpinner.setAdapter(adapter);
                    }
                }
            }
            // When useDefaultDevice is true, this runs after the code above and replaces whatever
            // list it built, so the spinner holds only defaultDeviceId whatever the server
            // returned.
            if (useDefaultDevice == true) {
                String[] defaultPrinters = new String[1];
                defaultPrinters[0] = defaultDeviceId;
                adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, defaultPrinters);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                printerSpinner.setAdapter(adapter);
            }
        }
        protected void onProgress(Integer... values){

        }
        @Override
        protected void onPreExecute(){
        }

        @Override
        protected String doInBackground(Integer... arg) {
            String result = fetchPrinters(arg);
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Forwards progress values to onProgress.
            onProgress(values);
        }

        @Override
        protected void onPostExecute(String result) {
            showPrinters(result);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Exceptions from bindViews are caught so the screen still opens; bindListeners runs
        // afterwards and depends on the fields bindViews sets.
        setContentView(R.layout.activity_google_print);
        try{
            bindViews();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        bindListeners();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        //释放资源
        if (hexInputWatcher != null) {
            // Detaches hexInputWatcher from contentEdit when the screen is destroyed.
            contentEdit.removeTextChangedListener(hexInputWatcher);
        }
    }

}
