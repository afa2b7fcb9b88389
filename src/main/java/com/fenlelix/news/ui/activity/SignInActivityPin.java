package com.fenlelix.news.ui.activity;

/** The PIN builds (APP_ID 5, 11, 13 and 15) sign in through the same screen as SignInActivity. */
public class SignInActivityPin extends SignInActivity {}
