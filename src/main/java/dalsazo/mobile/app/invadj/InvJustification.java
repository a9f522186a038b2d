/*
 * Final step of a stock count. The user must enter a justification, and the lines gathered in the
 * shared PRODUCTLIST map are then saved as one storeroom adjustment. A failed save keeps the user
 * on this screen. A successful save removes the list and runs the ONSUCCESS callback that an
 * earlier screen put into the app context.
 */
package dalsazo.mobile.app.invadj;

import dalsazo.mobile.app.common.SingleCommentActivity;
import dalsazo.mobile.util.model.DataObject;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.Map;

public class InvJustification extends SingleCommentActivity {

	/**
	 * Read once from the session in onCreate and passed to the adjustment as its person.
	 */
	private String personId;
	
	private boolean validate(){
		
		String textEntered = getComment().getText().toString();
		
		if ( TextUtils.isEmpty( textEntered ) )
        {
			showAlertMessage("Atenção", "Escreva uma justificativa para a contagem de estoque.", "Fechar");
            return false;
        }
		
		return true;
	}
	
	private void save(){
		Map<String, DataObject> pl = (Map<String, DataObject>)getAppContext().get("PRODUCTLIST");
		
		// Thrown here so that commitWorkflow reports it the same way as a database failure.
		if(pl==null || pl.isEmpty()) throw new IllegalStateException("no products in AppContext");
		
		String locationId = (String) getAppContext().get("CURRENTSTOREROOMID");
		String comment = getComment().getText().toString();
		// The count is tied to the current visit only when the flow started from a visit;
		// otherwise 0 is passed.
		Integer visitId = 
				"VISIT".equals((String) getAppContext().get("STARTING_POINT"))?(Integer)getAppContext().get("CURRENTMOBILEVISITID"):0;
				

		getDBManagerInstance().createStoreRoomAdjustment(locationId, personId, comment, pl.values(), visitId);
		// The list is removed only after the write returns, so if the write throws, the list stays
		// for another try.
		getAppContext().remove("PRODUCTLIST");
		
	}
	
	private void commitWorkflow(){
		// A blank justification shows an alert and stops here, before anything is saved.
		if(!validate()) return;
		
		try{
			save();
			Toast.makeText(InvJustification.this, "Contagem de estoque finalizada com sucesso.", Toast.LENGTH_SHORT).show();
		}catch(Exception e){
            Crashlytics.logException(e);
            Toast.makeText(InvJustification.this, "Erro ao salvar a contagem de estoque.", Toast.LENGTH_LONG).show();
			return;
		}
		
		((Runnable)getAppContext().get("ONSUCCESS")).run();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		personId = getUserSessionUtilsInstance().getFromSession("PERSONID");
		
		
	}
	
	@Override
	public void onClick(View view) {
		commitWorkflow();
		
	}
	
	@Override
	protected String getCommentHint() {
		return "Escreva sua justificativa aqui...";
	}
	
	@Override
	protected String getSaveButtonTitle() {
		return "Salvar";
	}
	
}
