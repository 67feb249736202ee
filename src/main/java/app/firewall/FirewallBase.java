/*
 * Shared setup for firewall classes. It keeps the application context and builds the logger, prefs
 * and dialog helper from it. It creates the Knox FirewallManager and sets knoxReady only when
 * prefs report Knox as valid. Exceptions during this setup are caught and logged rather than
 * thrown.
 */
package app.firewall;

import android.content.Context;

import app.knox.FirewallManager;

import org.ralrabex.shield.utils.AppPrefs;
import org.ralrabex.shield.utils.DialogHelper;
import org.ralrabex.shield.utils.ShieldLogger;

public abstract class FirewallBase {
    Context context;
    ShieldLogger logger;
    AppPrefs prefs;
    FirewallManager knoxFirewall;
    protected boolean knoxReady;
    DialogHelper netState;

    public FirewallBase(Context ctx){
        try {
            context = ctx.getApplicationContext();
            logger = new ShieldLogger(context);
            prefs = new AppPrefs(context);
            netState = new DialogHelper(context);
            if(isKnoxSupported()){
                knoxReady=true;
                knoxFirewall = new FirewallManager(context);
            }
        }catch(Exception e){
            logger.logException("shieldx_firewall_base","FwBase: ",e);
        }
    }

    private boolean isKnoxSupported(){
        return prefs.isKnoxValid();
    }
}
