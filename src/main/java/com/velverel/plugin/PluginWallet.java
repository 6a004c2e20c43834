/*
 * Connects the game to Google Play Billing: it loads the prices of configured products, starts
 * purchases under a server-issued invoice, has a server verify finished purchases, and then
 * consumes them. Game-thread commands are stored in fields and replayed on the UI thread, where
 * they become RequestListItem entries in a shared queue. doWorks takes one queued item at a time
 * into workingItem. Each asynchronous callback (SKU details, HTTP task, purchase update, consume)
 * clears workingItem and calls doWorks again, so that is how the chain moves on. Purchase queries
 * for in-app and subscription products run on resume and at load time, and queue verify items;
 * while other work is busy they are retried after 30 seconds.
 */
package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.BaseUtil.HttpRequestTask;
import com.velverel.plugin.BaseUtil.RequestListItem;
import com.velverel.plugin.BaseUtil.TaskCallback;
import com.velverel.plugin.helper.MoYuLog;
import com.tendcloud.tenddata.TalkingDataOrder;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginWallet implements InterfacePlugin, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
	
	private static final String TAG_WALLET = "PluginWallet";
	/**
	 * Kinds of internal queue items. The bare literal 1 that onPurchasesUpdated passes to
	 * RequestListItem is Func_GetItems.
	 */
	private static final int Func_GetItems = 1;
	private static final int Func_Purchase = 2;
	private static final int Func_Verify = 3;
	private static final int Func_Consume = 4;
	
	/**
	 * Set to 0 before the SKU queries and incremented by each onSkuDetailsResponse call.
	 */
	private int GetItem_Flag = 0;
	/**
	 * Value of the "secret" config. Here it is only checked for non-null before the billing client
	 * is built.
	 */
	private String key = null;
	/**
	 * Both lists are filled by changeConfigs, which splits the configured IDs on whether they
	 * contain "subscription".
	 */
	private List<String> products;
	private List<String> productsForSubs;
	private String verifyUrl = null;
	private String generateUrl;
	private int clientId;
	/**
	 * The single item in progress. While it is non-null, doWorks starts nothing else. Callbacks
	 * compare it with a captured copy and drop results that arrive after it changed.
	 */
	private RequestListItem workingItem = null;
    private BillingClient billingClient = null;
    private boolean inPurchase = false;  //购买过程中无法再买
    /**
     * Set by onBillingSetupFinished and cleared on disconnect. While it is false, doWorks fails
     * every queued item except verify items.
     */
    private boolean serviceConnected = false;
    /**
     * A concurrent queue, because items are added from the UI thread and from billing and HTTP
     * callbacks.
     */
    private Queue<RequestListItem> workList = new ConcurrentLinkedQueue<>();
    private Map<String,String> productNames = new HashMap<>(); // product ID 和product Name的对应关系
    private Map<String,SkuDetails> skuDetailsMap = new HashMap<>(); // product  SKU details的对应关系
    private Map<String,SkuDetails> skuDetailsMapForSubs = new HashMap<>(); // product  SKU details的对应关系
    /**
     * Set when a purchase query finds a purchase that is not PURCHASED, such as a pending one.
     * Combined with delayWaiting, it makes _doCommand refuse new purchases.
     */
    private boolean hasUnfinished = false;
    private boolean hasUnfinishedSubs = false;
    
    /**
     * Bound to the main looper, so the delayed purchase queries run on the UI thread like the rest
     * of the billing calls.
     */
    private Handler _handler;
    
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L * 15L; // 15 min
    
    /**
     * Sent as "func" to both the invoice-generating server and the verifying server.
     */
    private static final String PayFunc = "google";
    
    /**
     * True while a delayed purchase query is posted and has not yet answered. It keeps repeated
     * retries from stacking more than one delayed query per product type.
     */
    private boolean delayWaiting = false;
    private boolean delayWaitingSubs = false;


    /**
     * Requires the main activity to exist already, because the handler's looper is taken from it.
     */
    public PluginWallet() {
    	_handler = new Handler(PluginUtils.getInstance().getMainActivity().getMainLooper());
	}
    

    /**
     * Runs only when both the secret and verifyUrl are set and no client exists yet, so later
     * config changes never rebuild the client. The Init item is queued before connecting, so the
     * doWorks call in onBillingSetupFinished starts loading prices.
     */
    private void initIabHelper() {
        if (key!=null && verifyUrl!=null && billingClient==null) {
            // Request code -1 marks an internal item. answerSkuList sends no reply for it.
            RequestListItem item = new RequestListItem(-1, Func_GetItems, "Init", null);
            workList.add(item);
            billingClient = BillingClient.newBuilder(PluginUtils.getInstance().getMainActivity())
                    .enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(this);
        }
    }

    /**
     * Builds a JSON object that maps each display name (from productNames, else the product ID) to
     * its localized price, covering in-app products first and then subscriptions. For example,
     * gem1 priced "$0.99" with gem1→Gems gives {"Gems":"$0.99"}. Two IDs with the same display
     * name keep the later price. workingItem is cleared in every case, so the caller's doWorks can
     * take the next item.
     */
    private void answerSkuList() {
        if (workingItem != null && workingItem.getRequestCode() >= 0) {  //只回应主动查询，内部检查不回应
            try {
                JSONObject items = new JSONObject();
                // This local shadows the secret field and only holds the JSON key.
                String key = null;
                String strPrice = "";
                if (!skuDetailsMap.isEmpty()) {    
                    for (String itemName : skuDetailsMap.keySet()) {
                        SkuDetails pr = skuDetailsMap.get(itemName);
                        key = itemName;
                        if (productNames.containsKey(key)) {
                            key = productNames.get(key);
                        }
                        strPrice = (pr != null) ? pr.getPrice() : "";
                        items.put(key, strPrice);
                    }    
                }
                
                if (!skuDetailsMapForSubs.isEmpty()) {    
                    for (String itemName : skuDetailsMapForSubs.keySet()) {
                        SkuDetails pr = skuDetailsMapForSubs.get(itemName);
                        key = itemName;
                        if (productNames.containsKey(key)) {
                            key = productNames.get(key);
                        }
                        strPrice = (pr != null) ? pr.getPrice() : "";
                        items.put(key, strPrice);
                    } 
                }

                // Reply code 0 carries the JSON string. Code 4 below means the JSON could not be
                // built.
                workingItem.result(0, items.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                workingItem.result(4, null);
            } 
        }
        workingItem = null;
    }

    @Override
    public void changeConfigs(JSONObject params) {
        // Every key is optional, and a missing key keeps its previous value. If any read throws,
        // for example on a wrong type, the keys already read stay applied but the UI-thread init
        // is never posted, because it sits inside the same try.
        if (params != null) {
            try {

                if (params.has("secret")) {
                    key = params.getString("secret");
                }
                if (params.has("verifyUrl")) {
                    verifyUrl = params.getString("verifyUrl");
                }
                if (params.has("generateUrl")) {
                    generateUrl = params.getString("generateUrl");
                }

                // productNames is rebuilt only when "products" comes in the same call. Each new
                // "products" replaces both lists.
                if (params.has("products")) {
                    JSONArray pa = params.getJSONArray("products");
                    products = new ArrayList<>();
                    productsForSubs = new ArrayList<>();

                    for (int i=0; i<pa.length(); i++) {
                    	// An ID counts as a subscription if "subscription" appears anywhere in it.
                    	// For example, "vip_subscription_month" goes to productsForSubs and
                    	// "gem_100" goes to products.
                    	if (pa.getString(i).indexOf("subscription")==-1) {
                    		products.add(pa.getString(i));
                    	} else {
                    		productsForSubs.add(pa.getString(i));
                    	}
                    }
                    if (params.has("productNames")) { // 转换为PName
                        JSONArray names = params.getJSONArray("productNames");
                        productNames.clear();
                        // Each product, subscription or not, takes the name at its own position in
                        // products. Example: products [a, b] with names [A] gives a→A and b→b.
                        for (int i=0; i<pa.length(); i++) {
                            if (i >= names.length()) {
                                productNames.put(pa.getString(i), pa.getString(i));
                            } else {
                                productNames.put(pa.getString(i), names.getString(i));
                            }
                        }
                    }
                    
                }
                // Sent as clientId to both servers.
                if (params.has("clientId")) {
                	clientId = params.getInt("clientId");
                }
                
                // The billing client is built and connected on the UI thread, where all its later
                // calls are made.
                PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        initIabHelper();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
   
	/**
	 * Hand-off fields from sendCommand (game thread) to _doCommand (UI thread). Only one set is
	 * held, and each posted runnable reads whatever values are current when it runs.
	 */
	private int cmdRequestCode; //requestCode
	private int cmdFunc;
	private JSONObject cmdParams;
    
	/**
	 * Command 0 starts a purchase and command 3 reloads or answers the item list. Other codes
	 * queue nothing but still run doWorks when connected. Replies are 1 when billing was never
	 * initialized and 2 when busy.
	 */
	public void _doCommand() {
		// In UI Thread
        int requestCode = cmdRequestCode;
        int f = cmdFunc;
        JSONObject pa = cmdParams;
        if (billingClient==null) {
            PluginUtils.onPluginResultAsync(requestCode, 1, null);
        } else {        
            if (f==0) {
                if (inPurchase) {
                    PluginUtils.onPluginResultAsync(requestCode, 2, null);
                    return;
                }
                // A purchase is refused while a pending purchase is known for either product type
                // and a delayed re-query for that type is still waiting.
                if ((hasUnfinished&&delayWaiting)||(hasUnfinishedSubs&&delayWaitingSubs)) {
                    PluginUtils.onPluginResultAsync(requestCode, 2, "PendingPurchase");
                    return;
                }                   
                // Cleared again in onPurchasesUpdated or on the failure paths of the invoice
                // callback.
                inPurchase = true;
                RequestListItem item = new RequestListItem(requestCode, Func_Purchase, null, pa);
                workList.add(item);
            } else if (f==3) {
                // If prices are already cached, doWorks answers at once from skuDetailsMap.
                // Otherwise it queries them again.
                RequestListItem item = new RequestListItem(requestCode, Func_GetItems, "Init", null);  //重新连接读入数据
                workList.add(item);
            }
            // When not connected, the item stays queued until onBillingSetupFinished calls
            // doWorks.
            if (serviceConnected) {
                doWorks();
            }
        }  
	}
	

	/**
	 * Called on the game thread. Only the command fields are written here, and all billing work is
	 * deferred to the UI thread.
	 */
	@Override
	public void sendCommand(int requestCode, int f, JSONObject params) {
		// In Game Thread
		cmdRequestCode = requestCode;
		cmdFunc = f;
		cmdParams = params;
		PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
                _doCommand();
            }
        });
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * On every resume, both product types are queried again, so purchases finished outside the app
	 * get verified. If work is in progress, each query is delayed 30 seconds.
	 */
	@Override
	public void onLifeCycle(ActivityLifeCycle state, Bundle extras) {
		if (state.equals(ActivityLifeCycle.Resume)) {
		    startAsyncRequest(false);
            startAsyncSubsRequest(false);
		}
	}

	@Override
	public int getPluginFunc() {
		return 9;
	}

	@Override
	public void setDebugMode(boolean debug) {
	}

	@Override
	public String getPluginInfo() {
		return "Bried: Android Google Wallet Plugin; PluginVersion:1.0; SDK Version:3.0; Platform:Android; Programmer:devteam"; 
	}
	
	/**
	 * Queries in-app purchases. Each PURCHASED entry becomes a verify item with code -1. The first
	 * non-purchased entry seen before any purchased one sets hasUnfinished and schedules a delayed
	 * re-query. For example, [pending, purchased] sets hasUnfinished and queues one verify item,
	 * while [purchased, pending] only queues the verify item. A query error also retries after a
	 * delay.
	 */
	private void startAsyncRequest(boolean delay) {
	    if (serviceConnected) {
    	    final PurchasesResponseListener listener = new PurchasesResponseListener() {
    	        @Override
    	        public void onQueryPurchasesResponse(BillingResult billingResult,
    	                List<Purchase> purchases) {
                    // Cleared first, so a retry started from inside this listener can post a new
                    // delayed query.
                    delayWaiting = false;
    	            // check billingResult
    	            if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
    	                
    	                // 0: nothing found, 1: pending purchase found, 2: purchased item queued
    	                int state = 0;
    	                hasUnfinished = false;
    	                for (Purchase p : purchases) {
    	                    if (p.getPurchaseState()==Purchase.PurchaseState.PURCHASED) { // to consume
    	                        RequestListItem item2 = new RequestListItem(-1, Func_Verify, p, null);
    	                        workList.add(item2);
    	                        state = 2;
    	                    } else if (state==0) {
    	                        hasUnfinished = true;
    	                        startAsyncRequest(true);
    	                        state = 1;  //放弃后续的所有包
    	                    }
    	                }
    	                // Drains the queue only when idle. Otherwise the running item's callback
    	                // will reach the new verify items.
    	                if (state==2 && workingItem==null) {
    	                    doWorks();
    	                }
    	            } else {
    	                MoYuLog.d(TAG_WALLET, "GetItems", "Get Purchases Error:"+billingResult.getDebugMessage());
    	                startAsyncRequest(true);
    	            }
    	        }	        
    	    };

    	    // The query runs at once only when nothing is queued, working or purchasing and no
    	    // delay is asked for. Otherwise at most one query is posted, 30 seconds later.
    	    if (delay || delayWaiting || inPurchase || !workList.isEmpty() || workingItem!=null) {
                if (!delayWaiting) {
                    delayWaiting = true;
                    _handler.postDelayed(new Runnable() {
                        public void run() {
                            // The delayed query reuses the same listener, so its result goes
                            // through the same handling.
                            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
                        }
                    }, 30000);
                }
    	    } else {
    	        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
    	    }
	    }
	}
	
    /**
     * The subscription twin of startAsyncRequest. It tracks its state in hasUnfinishedSubs and
     * delayWaitingSubs, so the two product types retry independently.
     */
    private void startAsyncSubsRequest(boolean delay) {
        if (serviceConnected) {
            final PurchasesResponseListener listener = new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult,
                        List<Purchase> purchases) {
                    delayWaitingSubs = false;
                    // check billingResult
                    if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
                        
                        // 0: nothing found, 1: pending purchase found, 2: purchased item queued
                        int state = 0;
                        hasUnfinishedSubs = false;
                        for (Purchase p : purchases) {
                            if (p.getPurchaseState()==Purchase.PurchaseState.PURCHASED) { // to consume
                                RequestListItem item2 = new RequestListItem(-1, Func_Verify, p, null);
                                workList.add(item2);
                                state = 2;
                            } else if (state==0) {
                                hasUnfinishedSubs = true;
                                startAsyncSubsRequest(true);
                                state = 1;  //放弃后续的所有包
                            }
                        }
                        if (state==2 && workingItem==null) {
                            doWorks();
                        }
                    } else {
                        MoYuLog.d(TAG_WALLET, "GetItems", "Get Purchases Error:"+billingResult.getDebugMessage());
                        startAsyncSubsRequest(true);
                    }
                }           
            };

            // Uses the same busy test as in-app queries. Only the flag that blocks duplicate
            // delayed posts is separate.
            if (delay || delayWaitingSubs || inPurchase || !workList.isEmpty() || workingItem!=null) {
                if (!delayWaitingSubs) {
                    delayWaitingSubs = true;
                    _handler.postDelayed(new Runnable() {
                        public void run() {
                            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, listener);
                        }
                    }, 30000);
                }
            } else {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, listener);
            }
        }
    }
	
    /**
     * Loops while nothing is working. It polls the next item and fails non-verify items with code
     * 4 while disconnected. Branches that start asynchronous work break out and leave workingItem
     * set, and their callback clears it and calls doWorks again. A GetItems item with cached
     * prices is answered at once, and then the loop continues.
     */
    private void doWorks() {
		while (workingItem==null) {
			workingItem = workList.poll();
			if (workingItem==null) {
				break;
			} else if (!serviceConnected && workingItem.getFunc()!=Func_Verify){
                workingItem.result(4, null);
                workingItem = null;
                continue;
			}
			
			if (workingItem.getFunc()==Func_GetItems) {
			    // Only an empty in-app map triggers a reload. The item stays in workingItem until
			    // onSkuDetailsResponse answers it.
			    if (skuDetailsMap.isEmpty()) {
			    	PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
		                public void run() {
		                	GetItem_Flag = 0;
                            // #2 Get All SKU details: 
		                    billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
		                    		.setType(BillingClient.SkuType.INAPP)
		                            .setSkusList(products)
		                            .build(), PluginWallet.this);
		                    // Because workingItem is set at this point, this query takes the
		                    // 30-second delayed path.
		                    startAsyncRequest(false);
		                    
                            // Subscription details are asked for only when subscriptions are
                            // configured. onSkuDetailsResponse waits for them in that case.
                            if (productsForSubs.size()>0) {
                                billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                                        .setType(BillingClient.SkuType.SUBS)
                                        .setSkusList(productsForSubs)
                                        .build(), PluginWallet.this);
                                startAsyncSubsRequest(false);
                            }
		                }
			    	});
	                // Leaves the GetItems item as workingItem until the SKU responses arrive.
	                break;  //process
			    } else {
			        answerSkuList();
			    }
			} else if (workingItem.getFunc()==Func_Purchase) {
			    // #3 launch dlg
		    	final RequestListItem myWorkItem=workingItem;
		    	PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
	                public void run() {
	                	TaskCallback callback = new TaskCallback() {
	                	    
	                	    // The server replies either with JSON holding "invoice" and an
	                	    // optional "product", or with a bare invoice string. For example,
	                	    // "A123" gives key "A123" and profile id {"invoice":"A123"}. The
	                	    // purchase carries this profile id back, so the verify step can read
	                	    // the invoice from it.
	                	    public void onTaskCallback(boolean success, String response) {
	                	        if (workingItem != myWorkItem) return;  //timeout   	            
	                	        if (success) {
	                	            String product = null;
	                	            String key = null;
	                	            String value = null;
	                	            
	                	            try {
	                	                if (response.startsWith("{")) {
	                    	                JSONObject jo = new JSONObject(response);
	                    	                if (jo.has("product")) { //不带transaction数字
	                                            product = jo.getString("product");
	                                        }
	                    	                String transaction = jo.getString("invoice");
	                    	                key = transaction;
	                    	                String obfsuProfileId = String.format("{\"invoice\":\"%s\"}", jo.getString("invoice"));
	                    	                value = obfsuProfileId;
	                	                } else {
	                                        String obfsuProfileId = String.format("{\"invoice\":\"%s\"}", response);
	                                        key = response;
	                                        value = obfsuProfileId;
	                	                }
	                	               
                                        // When the server names no product, the product from the
                                        // game's command params is used.
                                        if (product == null) {
                                            product = workingItem.getParams().getString("product"); 
                                        }
                                        
	                    	            // The product must have loaded SKU details in one of the
	                    	            // maps. Otherwise the reply is code 4 with ItemNotExist.
	                    	            if (skuDetailsMap.containsKey(product)||skuDetailsMapForSubs.containsKey(product)) {
	                    	                // Starts an analytics order keyed by the invoice, with
	                    	                // amount 0 in USD. It is kept in _myOrder until verify
	                    	                // succeeds or the purchase is cancelled.
	                    	                _myOrder = TalkingDataOrder.createOrder(key, 0, "USD");
	                    	                _myUid = "";
	                    	                if (myWorkItem.getParams()!=null && myWorkItem.getParams().has("uid")) {
                                                _myUid = myWorkItem.getParams().optString("uid");
                                            }
	                    	                TalkingDataSDK.onPlaceOrder(_myOrder, _myUid);
	                    	                
	                    	                SkuDetails skuDetails = null;
	                                        if (skuDetailsMap.containsKey(product)) {
                                                skuDetails = skuDetailsMap.get(product);
                                            } else if (skuDetailsMapForSubs.containsKey(product)) {
                                                skuDetails = skuDetailsMapForSubs.get(product);
                                            }    
	                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
	                                                .setSkuDetails(skuDetails)
	                                                .setObfuscatedAccountId("test")
	                                                .setObfuscatedProfileId(value)
	                                                .build();
	                                        // Returns with inPurchase and workingItem still set.
	                                        // The outcome arrives in onPurchasesUpdated, which
	                                        // clears both.
	                                        billingClient.launchBillingFlow(PluginUtils.getInstance().getMainActivity(), flowParams);
	                                        return;
	                    	            } else {
                                            workingItem.result(4, "{\"reason\":\"ItemNotExist\"}");
                                            workingItem = null;
	                    	            }
	                	            } catch (Exception e) {
	                	                // Any exception here, such as a missing "invoice" or
	                	                // "product", ends the purchase with code 4.
	                	                workingItem.result(4, "{\"reason\":\"JSON error!\"}");
                                        workingItem = null;
	                	            }
	                    	        
                                } else {
                                    workingItem.result(4, response);
                                    workingItem = null;
                                }  
                                // Reached only on failure paths. It unblocks purchases and moves
                                // the queue on.
                                inPurchase = false;
                                doWorks();
	                	     }
	                	};
		                // The generate request carries clientId, the "google" func and the game's
		                // purchase params.
		                HttpRequestTask task = new HttpRequestTask(generateUrl, callback);
		                task.setGenerateParams(clientId, PayFunc, workingItem.getParams()); 	                
		                task.execute();
	                }
		    	});
                break;  //process
			} else if (workingItem.getFunc()==Func_Verify) {
			    // #4 Verify Async
		    	final RequestListItem myWorkingItem=workingItem;
                PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    public void run() {
                    	
                    	if (myWorkingItem!=workingItem) return;  //不相等 放弃或超时
                    	
                        // Read when the runnable runs. The guard above ensures this is still the
                        // captured item.
                        final Purchase purchase = (Purchase) workingItem.getPluginParam();                               
    	                TaskCallback callback = new TaskCallback() {
    	                    
    	                    public void onTaskCallback(boolean success, String response) {
    	                        // Once the HTTP call succeeds, a consume item is queued whatever
    	                        // the body says. If the call fails, the purchase stays unconsumed,
    	                        // and a later purchase query finds it again.
    	                        if (success) {     
    	                            // Only the exact body "success" counts as verified. Any other
    	                            // body replies code 4.
    	                            if ("success".equals(response)) {
                                        // A game-initiated purchase gets a direct reply. A
                                        // purchase found by a query has no requester, so the game
                                        // is notified by an event on the GL thread instead.
                                        if (workingItem.getRequestCode() >= 0) {
                                            workingItem.result(0, null);
                                        } else {
                                            Cocos2dxHelper.runOnGLInnerThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    VelverelActivity.sendEvent(5, 2, "PayRefresh");
                                                }
                                            }, false);
                                        }
                                        // Closes the analytics order opened when the purchase flow
                                        // started, if one is still held.
                                        if (_myOrder != null) {
                                            TalkingDataSDK.onOrderPaySucc(_myOrder, "GoogleWallet", _myUid);
                                            _myOrder = null;
                                        }
    	                            } else {
    	                                workingItem.result(4, null);
    	                            }
    	                            // 续 consume
                        	        RequestListItem item2 = new RequestListItem(-1, Func_Consume, purchase, null);
                        	        workList.add(item2);
    	                            
    	                        } else {
	                                // Cancels the held analytics order, so the next purchase
	                                // starts a fresh one.
	                                if (_myOrder != null) {
	                                    TalkingDataSDK.onCancelOrder(_myOrder);
	                                    _myOrder = null;
	                                }
	                                workingItem.result(4, response);
    	                        } 
    	                        workingItem = null;
    	                        doWorks();
    	                     }
    	                }; 	                
                        // The verify request carries the signature and the original purchase JSON
                        // as the library returns them.
                        HttpRequestTask task = new HttpRequestTask(verifyUrl, callback);
                        Map<String,String> params = new HashMap<String,String>();
                        params.put("clientId", String.valueOf(clientId));
                        params.put("func", PayFunc);   
                        params.put("signature", purchase.getSignature());
                        params.put("response", purchase.getOriginalJson());
                        // The profile id is the JSON set at purchase time. With "invoice" it sends
                        // the invoice, and otherwise it sends roleId and sid as uid and sid. A
                        // profile id that is not JSON only logs, and the request goes out without
                        // these fields.
                        String gg = purchase.getAccountIdentifiers().getObfuscatedProfileId();
                        try {
                            JSONObject jo = new JSONObject(gg);
                            if (jo.has("invoice")) {
                                params.put("invoice", jo.optString("invoice"));
                            } else {
                                params.put("uid", jo.optString("roleId"));
                                params.put("sid", jo.optString("sid"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }     
                        task.setParams(params);
                        task.execute();                
                    }
                });
                
                break;
			} else if (workingItem.getFunc()==Func_Consume) {
			    // #5 Consume Async
			    PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    public void run() {
                    	
                        // The Purchase queued by the verify step. Its token is what is consumed.
                        final Purchase purchase = (Purchase) workingItem.getPluginParam();  
                        // The consume result is not checked. The item is cleared and the queue
                        // moves on whatever the response code.
                        ConsumeResponseListener listener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
         	                   workingItem = null;
         	                   doWorks();
                            }
                        };
                        billingClient.consumeAsync(ConsumeParams.newBuilder()
                        		.setPurchaseToken(purchase.getPurchaseToken())
                        		.build(), 
                        		listener);
                    }
                });
			    break;
			}
		}	
		
	}
    
	/**
	 * Uid from the purchase command, paired with _myOrder for analytics calls.
	 */
	private String _myUid;
    /**
     * Only drops the flag. No reconnect is started here, and later doWorks calls fail queued
     * non-verify items.
     */
    @Override
    public void onBillingServiceDisconnected() {
        serviceConnected = false;

    }

    

    /**
     * OK marks the service as connected. BILLING_UNAVAILABLE and ITEM_UNAVAILABLE reply 1 to the
     * working item, and other failures reply 4. doWorks then runs the queued Init item when
     * connected, or fails the queued non-verify items when not.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) { 
        int responseCode = billingResult.getResponseCode();
        MoYuLog.d(TAG_WALLET, "onBillingSetupFinished", responseCode+" "+billingResult.getDebugMessage());
        if (responseCode==BillingClient.BillingResponseCode.OK) {
            serviceConnected = true;
        } else {
            if (responseCode==BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ||
                    responseCode==BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                if (workingItem!=null) workingItem.result(1, null);
            } else {
                if (workingItem!=null) workingItem.result(4, null);
            }
            serviceConnected = false;
            workingItem = null;
        }
        doWorks();
    }
    
    /**
     * Only one analytics order is held. A later purchase overwrites it.
     */
    private TalkingDataOrder _myOrder;

    /**
     * Result of launchBillingFlow. On OK with a working item, each PURCHASED entry becomes a
     * verify item that carries the game's request code and params, so the verify step answers the
     * game. If only a pending entry is found, the reply is code 2. Without a working item,
     * purchases are queried instead. On failure, the order is cancelled and the reply is code 4.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
            List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        MoYuLog.d(TAG_WALLET, "onPurchasesUpdated", responseCode+" "+billingResult.getDebugMessage());
        if (responseCode==BillingClient.BillingResponseCode.OK) {
            if (workingItem != null) {
                // 0: nothing found, 1: pending purchase found, 2: purchased item queued
                int state = 0;
                for (Purchase p : purchases) {
                    if (p.getPurchaseState()==Purchase.PurchaseState.PURCHASED) { // to consume
                        // Keeps the original request code, so the verify step replies to the game
                        // instead of sending the refresh event.
                        RequestListItem item2 = new RequestListItem(workingItem.getRequestCode(), Func_Verify, p, workingItem.getParams());
                        workList.add(item2);
                        state = 2;
                    } else if (state==0) {
                        hasUnfinished = true;
                        startAsyncRequest(true);
                        state = 1;  //放弃后续的所有包
                    }
                }
                
                // State 2 means a verify item will answer later, so no reply is sent now.
                if (state==1) {
                    workingItem.result(2, null);
                }
            } else {
                startAsyncRequest(false);
            }      
        } else {
            // Also reached when the user cancels the flow, so the analytics order is closed as
            // cancelled.
            if (_myOrder != null) {
                TalkingDataSDK.onCancelOrder(_myOrder);
                _myOrder = null;
            }
            if (workingItem != null) {
                workingItem.result(4, null);
            }
            // Queues a price reload when prices were never loaded. Code 7 is the library's
            // ITEM_ALREADY_OWNED, and it clears both maps to force a full reload.
            if (skuDetailsMap.isEmpty()) { // 读列表未依要求
                RequestListItem item = new RequestListItem(-1, 1, null, null);
                workList.add(item);
            } else if (responseCode==7) { // fetch list to resolve it
                skuDetailsMap.clear();
                skuDetailsMapForSubs.clear();
                RequestListItem item = new RequestListItem(-1, 1, null, null);
                workList.add(item);
            }
        }
        
        // Runs on every path, so the next purchase is allowed and doWorks can pick up the verify
        // or reload items just queued.
        inPurchase = false;
        workingItem = null;
        doWorks();
    }

    /**
     * Called once for the in-app query and once more for subscriptions when some are configured.
     * Each SKU goes into the map of the configured list that holds it. The working GetItems item
     * is answered only once in-app prices exist and, if subscriptions are configured, subscription
     * prices too. For example, with products [a] and subs [s], the in-app reply waits and the
     * subscription reply answers.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult,
            List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        MoYuLog.d(TAG_WALLET, "onSkuDetailsResponse", responseCode+" "+billingResult.getDebugMessage());
        GetItem_Flag++;
        // A failed or empty response adds nothing, and the working item keeps waiting for a later
        // response.
        if (responseCode==BillingClient.BillingResponseCode.OK && skuDetailsList!=null) {
            for (SkuDetails pr : skuDetailsList) {
                String category = pr.getSku();
                if (products.contains(category)) {
                    skuDetailsMap.put(category, pr);
                } else if (productsForSubs.contains(category)) {
                    skuDetailsMapForSubs.put(category, pr);
                }
            }
        } 
        // subscriptions are only awaited when some are configured
        boolean subsReady = productsForSubs == null || productsForSubs.isEmpty() || !skuDetailsMapForSubs.isEmpty();
        // answerSkuList clears workingItem, so doWorks can go on to the next queued item.
        if (subsReady && !skuDetailsMap.isEmpty()) {
            answerSkuList();
            doWorks();
        }
    }
}
