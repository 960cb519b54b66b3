/*
 * Shows installed apps in a RecyclerView, each row with icon, label, package name and a switch
 * mirroring a per-package "Active"+packageName flag in the default SharedPreferences.
 * onCreateViewHolder inflates rows and builds holders that wire up the click handlers, and
 * onBindViewHolder reads the flag to set each switch. A switch click notifies the optional
 * listener, writes the flag, moves the "appCounter" integer up or down and may show an
 * interstitial ad. Rows look up their Apk by adapterPosition at click time, so apkList must match
 * what is displayed.
 */
package fr.evrefen.edgelightingfixforallapps

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import fr.evrefen.edgelightingfixforallappsforallapps.Apk

class ApkListAdapter(var apkList: ArrayList<Apk>, val context: Context) : RecyclerView.Adapter<ApkListAdapter.ApkListViewHolder> () {
    /**
     * One interstitial for the whole adapter; each holder's init replaces it, so every switch
     * shows whichever ad the most recently created holder loaded.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Receives the package name on each switch click; it stays null until a caller assigns it.
     */
    var mItemClickListener: OnContextItemClickListener? = null

    /**
     * Builds the demo-version dialog without showing it; both buttons only toast "Yes" or "No".
     */
    fun buildNotificationServiceAlertDialog(): AlertDialog{

        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle(R.string.demoVersion)
        alertDialogBuilder.setMessage(R.string.demoVersionExplain)
        alertDialogBuilder.setPositiveButton(R.string.yes){_, _->
            Toast.makeText(context, "Yes", Toast.LENGTH_SHORT).show()
        }
        alertDialogBuilder.setNegativeButton(R.string.no){_,_ ->
            Toast.makeText(context, "No", Toast.LENGTH_SHORT).show()
        }
        return alertDialogBuilder.create()
    }

    /**
     * The context must be an Activity, because init casts it to register the switch for a context
     * menu.
     */
    inner class ApkListViewHolder(view:View, context:Context, apkList:ArrayList<Apk>):RecyclerView.ViewHolder(view){
        val mIconImageView: ImageView = view.findViewById(R.id.apk_icon_iv)
        val mLabelTextView: TextView = view.findViewById(R.id.apk_label_tv)
        val mPackageTextView: TextView = view.findViewById(R.id.apk_package_tv)
        val mMenuBtn: Switch = view.findViewById(R.id.menu_btn)

        init {
            (context as Activity).registerForContextMenu(mMenuBtn)
            mInterstitialAd = InterstitialAd(context)
            mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            val adRequest = AdRequest.Builder().build()
            mInterstitialAd.loadAd(adRequest)

            // Tapping the icon copies the app name to the clipboard
            mIconImageView.setOnClickListener {
                val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The position is read when the tap happens, so the copied name belongs to the Apk
                // bound at that moment.
                val appName = apkList[adapterPosition].appName
                val data = ClipData.newPlainText("App Name", appName)
                Toast.makeText(context, "'$appName' copied to clipboard", Toast.LENGTH_SHORT).show()
                manager.setPrimaryClip(data)
            }

            // Toggling the switch stores the app's active state and updates the active app counter
            mMenuBtn.setOnClickListener {

                if(mItemClickListener!=null){
                    val packageName = apkList[this.adapterPosition].packageName
                    // Throws if this Apk's packageName is null.
                    mItemClickListener!!.onItemClicked(packageName!!)
                }
                // Same key form that onBindViewHolder reads, so the stored flag decides the switch
                // state on the next bind.
                val activeKey = "Active" + apkList[this.adapterPosition].packageName.toString()
                val Preferences = PreferenceManager.getDefaultSharedPreferences(context)
                // The counter is read once before either branch; for example 3 becomes 4 when
                // checking and 2 when unchecking.
                val counter = Preferences.getInt("appCounter",0)

                if(mMenuBtn.isChecked) {
                    with(Preferences.edit()){
                        putBoolean(activeKey, true)
                        apply()
                    }
                    with(Preferences.edit()){
                        putInt("appCounter", counter + 1)
                        apply()
                    }
                    // Shows the ad only once loading has finished, then requests the next one so a
                    // later toggle can show an ad again.
                    if(mInterstitialAd.isLoaded)
                    {
                        mInterstitialAd.show()
                        mInterstitialAd.loadAd(AdRequest.Builder().build())
                    }

                }else {
                    if(!mMenuBtn.isChecked){
                        with(Preferences.edit()){
                            putBoolean(activeKey, false)
                            apply()
                        }
                        with(Preferences.edit()){
                            putInt("appCounter", counter - 1)
                            apply()
                        }
                    }
                }
            }

        }

    }


    init {
        mItemClickListener = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ApkListViewHolder {
        val apkListView = LayoutInflater.from(context).inflate(R.layout.layout_apk_item, parent, false)
        return ApkListViewHolder(apkListView, context, apkList)
    }

    override fun onBindViewHolder(holder: ApkListViewHolder, position: Int) {
        val Preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Icon and label are resolved from appInfo through the package manager on every bind.
        holder.mIconImageView.setImageDrawable(context.packageManager.getApplicationIcon(apkList[position].appInfo))
        holder.mLabelTextView.text = context.packageManager.getApplicationLabel(apkList[position].appInfo).toString()
        holder.mPackageTextView.text = apkList[position].packageName
        val activeKey = "Active" + apkList[position].packageName.toString()
        // Setting isChecked in code does not fire the click listener, so rebinding recycled rows
        // leaves the flag and counter unchanged.
        holder.mMenuBtn.isChecked = Preferences.getBoolean(activeKey,false)
    }

    override fun getItemCount(): Int {
        return apkList.size
    }
}
