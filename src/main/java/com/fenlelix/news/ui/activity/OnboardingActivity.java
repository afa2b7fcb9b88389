package com.fenlelix.news.ui.activity;

/** The onboarding flavour (APP_ID 3) signs in through the same screen as SignInActivity. */
public class OnboardingActivity extends SignInActivity {}
