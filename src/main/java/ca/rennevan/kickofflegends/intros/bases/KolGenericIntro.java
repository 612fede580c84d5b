/*
 * Runs a full-screen intro whose slides come from a builder class passed in the launch Intent.
 * getIntent stores that class as a Serializable extra, and onCreate reads it back, instantiates it
 * by reflection and lets it build this activity. markAsViewed records the same builder class, so
 * viewed state is kept per builder rather than per activity class.
 */
package ca.rennevan.kickofflegends.intros.bases;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import ca.rennevan.kickofflegends.KolApplication;
import ca.rennevan.kickofflegends.intros.helpers.IntroBuilderInterface;

public class KolGenericIntro extends KolIntroBase {

    private static final String BUILDER_CLASS = "builder_class";

    public static Intent getIntent(Context context, Class intro_builder_class) {
        Intent introIntent = new Intent(context, KolGenericIntro.class);
        introIntent.putExtra(BUILDER_CLASS, intro_builder_class);
        return introIntent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class builderClass = getBuilderClass();

        // Show the intro in fullscreen
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(flag, flag);

        IntroBuilderInterface builderInstance = null;
        try {
            // newInstance needs an accessible no-argument constructor; on failure the error is
            // only printed and no slides are built.
            builderInstance = (IntroBuilderInterface) builderClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (builderInstance != null) {
            builderInstance.build(this);
        }
    }

    @Override
    protected void markAsViewed() {
        // Replaces the base behaviour, which would record this activity's own class, so each
        // builder's intro is marked separately.
        KolApplication.getInstance().setIntroViewed(getBuilderClass());
    }

    private Class getBuilderClass() {
        return (Class) getIntent().getSerializableExtra(BUILDER_CLASS);
    }
}
