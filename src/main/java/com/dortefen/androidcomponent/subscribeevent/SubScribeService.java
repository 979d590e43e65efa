package com.dortefen.androidcomponent.subscribeevent;

import com.dortefen.androidcomponent.annotation.Subscribe;
import com.dortefen.androidcomponent.event.AppExitEvent;
import com.dortefen.androidcomponent.event.AppStartEvent;
import com.dortefen.androidcomponent.event.LoginEvent;
import com.dortefen.androidcomponent.event.LoginOutEvent;
import com.dortefen.androidcomponent.event.MainPageEvent;
import com.dortefen.androidcomponent.event.PrivacyRuleEvent;

/**
 * Every handler here is an empty hook, so a subclass overrides only the events it reacts to.
 * Calling super from an override runs nothing and changes nothing.
 */
public abstract class SubScribeService {
    /**
     * App create  onCreate()
     * @param event
     *  you could get Application Context param: event.getApplication()
     */
    @Subscribe
    public void onAppCreate(AppStartEvent event){

    }

    /**
     * App User Confirm privacy rule
     * @param event
     */
    @Subscribe
    public void onPrivacyAgree(PrivacyRuleEvent event){

    }

    /**
     *  app Exit
     * @param event
     */
    @Subscribe
    public void onAppExit(AppExitEvent event){

    }

    /**
     * login
     * @param event
     */
    @Subscribe
    public void onLogin(LoginEvent event){

    }

    /**
     * login out
     * @param event
     */
    @Subscribe
    public void loginOut(LoginOutEvent event){

    }

    /**
     * mainPage loaded
     * @param event
     */
    @Subscribe
    public void mainPageLoaded(MainPageEvent event){

    }

}
