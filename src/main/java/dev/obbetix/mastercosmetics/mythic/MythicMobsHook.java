/*
 * Fires MythicMobs skills entirely through reflection, so none of its classes are referenced at
 * compile time. The first cast calls ensureInit, which resolves MythicBukkit once and caches an
 * optional APIHelper plus method handles for direct skill execution. It also records a failure so
 * that later calls skip the lookup. castSkill tries the APIHelper overloads, then the console
 * command, then direct reflection, and stops at the first that reports success. castSkillOnEntity
 * sends players through that same cascade and handles other entities with the APIHelper and
 * reflection steps only.
 */
package dev.obbetix.mastercosmetics.mythic;

import dev.obbetix.mastercosmetics.MasterCosmetics;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Castiamo le skill con 3 percorsi in cascata:
 *
 *  1. APIHelper
 *  2. Comando console
 *  3. Reflection grezzo (fallback finale)
 *
 * Il percorso viene scelto automaticamente in base a quello che risponde.
 */
public class MythicMobsHook {

    private final MasterCosmetics plugin;
    /**
     * initialized and initFailed make ensureInit run once: after either is set, the handles below
     * are never looked up again.
     */
    private boolean initialized = false;
    private boolean initFailed  = false;

    private Object apiHelper    = null;
    private Object mmInst       = null;
    private Method getSkillMgrM = null;
    private Method getSkillM    = null;
    private Method executeM     = null;
    private Method adaptEntityM = null;
    private Class<?> metaClass  = null;
    private Object triggerAPI   = null;

    public MythicMobsHook(MasterCosmetics plugin){ this.plugin = plugin; }

    // ── Lancio skill su player ────────────────────────────────────────────
    public void castSkill(Player player, String skillName) {
        if (skillName==null||skillName.isEmpty()) return;
        ensureInit();
        if (apiHelper!=null && tryAPIHelper(player, skillName)) return;
        // tryCommandPath reports success only when dispatchCommand accepts the command, so
        // tryDirectPath runs when dispatching is refused or throws.
        if (tryCommandPath(player, skillName))                   return;
        tryDirectPath(player, skillName);
    }

    public boolean skillExists(String skillName) {
        if (skillName==null||skillName.isEmpty()) return false;
        // The name is not looked up; the result only reflects whether initialization failed.
        // Before any cast has run ensureInit, it is true for every non-empty name.
        return !initFailed;
    }

    // ── Percorso 1: APIHelper ─────────────────────────────────────────────
    private boolean tryAPIHelper(Player player, String skillName) {
        try {
            // An overload must have a matching arity, a first parameter that accepts the player's
            // runtime class, and a String second parameter. The first public castSkill that
            // matches and invokes without error wins, in whatever order getMethods returns them.
            for (Method m : apiHelper.getClass().getMethods()) {
                if (!m.getName().equals("castSkill")) continue;
                Class<?>[] pt = m.getParameterTypes();
                // The inner catch lets a failing invoke fall through to the next overload instead
                // of abandoning this path.
                try {
                    if (pt.length==2 && pt[0].isAssignableFrom(player.getClass()) && pt[1]==String.class) {
                        m.invoke(apiHelper, player, skillName);
                        plugin.getConfigManager().debug("[MC] Skill '"+skillName+"' fired via APIHelper(2)");
                        return true;
                    }
                    if (pt.length==3 && pt[0].isAssignableFrom(player.getClass()) && pt[1]==String.class) {
                        // Extra parameters are filled with 1.0f; the four-argument form also gets
                        // the player again as its third argument.
                        m.invoke(apiHelper, player, skillName, 1.0f);
                        plugin.getConfigManager().debug("[MC] Skill '"+skillName+"' fired via APIHelper(3)");
                        return true;
                    }
                    if (pt.length==4 && pt[0].isAssignableFrom(player.getClass()) && pt[1]==String.class) {
                        m.invoke(apiHelper, player, skillName, player, 1.0f);
                        plugin.getConfigManager().debug("[MC] Skill '"+skillName+"' fired via APIHelper(4)");
                        return true;
                    }
                } catch (Exception e) {
                    plugin.getConfigManager().debug("APIHelper overload failed: " + e.getMessage());
                }
            }
            return false;
        } catch (Exception e) {
            plugin.getConfigManager().debug("APIHelper error: " + e.getMessage());
            return false;
        }
    }

    // ── Percorso 2: comando console ──────────────────────────────────────
    private boolean tryCommandPath(Player player, String skillName) {
        try {
            // Sintassi: mm test cast <player> <skill> 1
            String cmd = "mm test cast " + player.getName() + " " + skillName + " 1";
            if (!plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), cmd)) return false;
            plugin.getConfigManager().debug("[MC] Skill '"+skillName+"' triggered via command for "+player.getName());
            return true;
        } catch (Exception e) {
            plugin.getConfigManager().debug("Command path failed: " + e.getMessage());
            return false;
        }
    }

    // ── Percorso 3: reflection grezzo ────────────────────────────────────
    private void tryDirectPath(Player player, String skillName) {
        try {
            // Only these two handles are checked. A null getSkillM, adaptEntityM or executeM shows
            // up as an exception that the catch below logs.
            if (mmInst==null||getSkillMgrM==null) {
                plugin.getLogger().warning("[MC] All MM paths failed for skill: " + skillName);
                return;
            }
            Object mgr = getSkillMgrM.invoke(mmInst);
            // getSkill returns an Optional-style wrapper, so isPresent and get are called
            // reflectively on its runtime class.
            Object opt = getSkillM.invoke(mgr, skillName);
            if (!(boolean)opt.getClass().getMethod("isPresent").invoke(opt)) {
                plugin.getLogger().warning("[MC] Skill '"+skillName+"' NOT FOUND in MythicMobs. "
                        +"Controlla che il nome sia esatto nel config.yml");
                return;
            }
            Object skill   = opt.getClass().getMethod("get").invoke(opt);
            // A null receiver only works for a static method; the converted player is then passed
            // twice to the metadata constructor.
            Object adapted = adaptEntityM.invoke(null, player);
            Object meta    = buildMeta(adapted);
            if (meta==null) {
                plugin.getLogger().warning("[MC] Cannot build SkillMetadata for: " + skillName);
                return;
            }
            executeM.invoke(skill, meta);
            plugin.getConfigManager().debug("[MC] Skill '"+skillName+"' fired via direct reflection");
        } catch (Exception e) {
            plugin.getLogger().warning("[MC] Direct reflection failed for '"+skillName+"': " + e.getMessage());
        }
    }

    // ── buildMeta ─────────────────────────────────────────────────────────
    private Object buildMeta(Object caster) {
        if (metaClass==null) return null;
        // Constructors are tried in the unspecified order getDeclaredConstructors gives, and only
        // arities 3 to 6 are attempted. Each is filled with the trigger, the caster twice, nulls
        // and 1.0f. A constructor whose types reject these arguments throws and is skipped, and
        // null comes back if none succeeds.
        for (Constructor<?> c : metaClass.getDeclaredConstructors()) {
            try {
                // setAccessible lets non-public constructors be invoked.
                c.setAccessible(true);
                Class<?>[] pt = c.getParameterTypes();
                if (pt.length==6) return c.newInstance(triggerAPI,caster,caster,null,null,1.0f);
                if (pt.length==5) return c.newInstance(triggerAPI,caster,caster,null,1.0f);
                if (pt.length==4) return c.newInstance(triggerAPI,caster,caster,1.0f);
                if (pt.length==3) return c.newInstance(triggerAPI,caster,caster);
            } catch (Exception ignored) {}
        }
        return null;
    }

    // ── ensureInit ────────────────────────────────────────────────────────
    private void ensureInit() {
        // Failure is recorded only when MythicBukkit or its inst() cannot be reached. The later
        // blocks catch their own errors, so a missing APIHelper or a partial reflection setup
        // still marks the hook initialized.
        if (initialized||initFailed) return;
        try {
            Class<?> mm = Class.forName("io.lumine.mythic.bukkit.MythicBukkit");
            mmInst = mm.getMethod("inst").invoke(null);
            if (mmInst==null) throw new Exception("MythicBukkit.inst() is null");

            // Raccoglie l'APIHelper se disponibile
            try {
                apiHelper = mm.getMethod("getAPIHelper").invoke(mmInst);
                plugin.getConfigManager().debug("[MC] MythicMobs APIHelper trovato");
            } catch (Exception e) {
                plugin.getConfigManager().debug("[MC] APIHelper non disponibile, uso command+reflection");
            }

            // Inizializza anche il percorso reflection (fallback del fallback)
            try {
                // Handles are assigned in sequence, so an exception at any step leaves every
                // handle after it null. The cast paths then hit that null as a caught exception.
                getSkillMgrM = mm.getMethod("getSkillManager");
                Object mgr = getSkillMgrM.invoke(mmInst);
                getSkillM = mgr.getClass().getMethod("getSkill", String.class);

                Class<?> skillCls = tryClass("io.lumine.mythic.api.skills.Skill",
                                             "io.lumine.mythic.core.skills.AbstractSkill");
                // executeM is the first public one-argument execute found on the Skill type,
                // trying the api name before the core one.
                if (skillCls!=null)
                    for (Method m : skillCls.getMethods())
                        if (m.getName().equals("execute")&&m.getParameterCount()==1) { executeM=m; break; }

                Class<?> adapter = Class.forName("io.lumine.mythic.bukkit.BukkitAdapter");
                // Each one-argument adapt is scored by its parameter type, with later checks
                // overriding earlier ones: a Player supertype scores 1, a name containing
                // LivingEntity 2, exactly org.bukkit.entity.Entity 3, and anything else 0. For
                // example adapt(Entity) passes the first check but ends at 3, so it beats
                // adapt(LivingEntity). On a tie the first method seen stays, since only a higher
                // score replaces it.
                Method best=null; int bestScore=-1;
                for (Method m : adapter.getMethods()) {
                    if (!m.getName().equals("adapt")||m.getParameterCount()!=1) continue;
                    Class<?> pt = m.getParameterTypes()[0]; int s=0;
                    if (pt.isAssignableFrom(Player.class)) s=1;
                    if (pt.getName().contains("LivingEntity")) s=2;
                    if (pt.getName().equals("org.bukkit.entity.Entity")) s=3;
                    if (s>bestScore){bestScore=s;best=m;}
                }
                if (best!=null) adaptEntityM=best;

                metaClass = tryClass("io.lumine.mythic.core.skills.SkillMetadata",
                                     "io.lumine.mythic.api.skills.SkillMetadata");
                Class<?> tc = tryClass("io.lumine.mythic.core.skills.SkillTrigger",
                                       "io.lumine.mythic.api.skills.SkillTrigger");
                // The constant that prints as API is preferred; failing that, the first constant
                // is used so buildMeta still gets a trigger.
                if (tc!=null) {
                    for (Object v : tc.getEnumConstants())
                        if (v.toString().equals("API")){triggerAPI=v;break;}
                    if (triggerAPI==null&&tc.getEnumConstants().length>0)
                        triggerAPI=tc.getEnumConstants()[0];
                }
            } catch (Exception re) {
                plugin.getConfigManager().debug("Reflection fallback init partial: "+re.getMessage());
            }

            initialized = true;
            plugin.getLogger().info("[MC] MythicMobs hook pronto "
                + "(path: " + (apiHelper!=null?"APIHelper+":"") + "Command+Reflection)");
        } catch (Exception e) {
            initFailed = true;
            plugin.getLogger().warning("[MC] MythicMobs init fallito: " + e.getMessage());
        }
    }

    private Class<?> tryClass(String... names) {
        // Names are tried in order and the first class that loads is returned; null means none
        // could be loaded.
        for (String n : names)
            try { return Class.forName(n); } catch (ClassNotFoundException ignored) {}
        return null;
    }

    // ── castSkillOnEntity ────────────────────────────────────────────────
    public void castSkillOnEntity(Entity entity, String skillName) {
        if (skillName==null||skillName.isEmpty()) return;
        ensureInit();
        // Players take the full castSkill cascade, including the console command, which is not
        // tried for other entities.
        if (entity instanceof Player player) { castSkill(player, skillName); return; }

        // Prova APIHelper con Entity generica
        if (apiHelper!=null) {
            try {
                for (Method m : apiHelper.getClass().getMethods()) {
                    if (!m.getName().equals("castSkill")) continue;
                    Class<?>[] pt = m.getParameterTypes();
                    // Only the two- and three-argument overloads are tried here, and a successful
                    // invoke returns at once, skipping the reflection fallback.
                    if (pt.length>=2&&pt[1]==String.class) {
                        try {
                            if (pt.length==2&&pt[0].isAssignableFrom(entity.getClass())){
                                m.invoke(apiHelper,entity,skillName); return;
                            }
                            if (pt.length==3&&pt[0].isAssignableFrom(entity.getClass())){
                                m.invoke(apiHelper,entity,skillName,1.0f); return;
                            }
                        } catch (Exception ignored) {}
                    }
                }
            } catch (Exception e) { plugin.getConfigManager().debug("castSkillOnEntity APIHelper failed: "+e.getMessage()); }
        }

        // Fallback reflection per Entity generiche
        try {
            // Without MythicBukkit there is nothing to fall back to, so this returns quietly. When
            // buildMeta yields null, the skill is likewise skipped without a warning.
            if (mmInst==null) return;
            Object mgr = getSkillMgrM.invoke(mmInst);
            Object opt = getSkillM.invoke(mgr, skillName);
            if (!(boolean)opt.getClass().getMethod("isPresent").invoke(opt)) {
                plugin.getLogger().warning("[MC] Skill '"+skillName+"' not found in MythicMobs");
                return;
            }
            Object skill = opt.getClass().getMethod("get").invoke(opt);
            Object adapted = adaptEntityM.invoke(null, entity);
            Object meta = buildMeta(adapted);
            if (meta!=null) {
                executeM.invoke(skill, meta);
                plugin.getConfigManager().debug("castSkillOnEntity reflection OK: "+skillName);
            }
        } catch (Exception e) {
            plugin.getConfigManager().debug("castSkillOnEntity reflection failed: " + e.getMessage());
        }
    }
}
