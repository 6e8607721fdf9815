/*
 * Extends the Unity player activity and forwards creation, new intents, permission results and
 * activity results to the NPAccount singleton, so its account flows receive these callbacks.
 */
package com.callalin.spw.global;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import kr.co.callalin.npaccount.NPAccount;

public class MainActivity extends UnityPlayerActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		NPAccount.getInstance( this ).onActivityCreated( this, savedInstanceState );
	}

	/**
	 * The empty override consumes the back key, so pressing it does not finish the activity.
	 */
	@Override
	public void onBackPressed()
	{
	}

	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );

		NPAccount.getInstance( this ).onNewIntent( intent );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		NPAccount.getInstance( MainActivity.this ).onRequestPermissionsResult( MainActivity.this, requestCode, permissions, grantResults );	
	}

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
		super.onActivityResult( requestCode, resultCode, data );

		NPAccount.getInstance( this ).onActivityResult( this, requestCode, resultCode, data );
    }
}
