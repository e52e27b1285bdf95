# The battle script. Each function is a skill, item or summoned ally's skill, named in column 2 of
# data tables 2, 3 and 4. getattack() is the acting actor, getdefense() the list of its targets.

function attack
  me = getattack()
  them = getdefense()
  x = getnmx(me)
  y = getnmy(me)
  for t in them
    tx = getnmx(t) - 24
    if tx < x
      tx = tx + 48
    end
    setxy(me, (x + tx) / 2, (y + getnmy(t)) / 2)
    sleep(1)
    setxy(me, tx, getnmy(t))
    setmagic(me, 1)
    setloop(me, 1)
    sleep(3)
    dmg = getap("ATTACK") - getdp(t, "DEFENSE") / 2 + random(5)
    if dmg < 1
      dmg = 1
    end
    roll = random(100)
    if roll < 100 - getap("MINGZHONG") + getdp(t, "DUOBI")
      miss(t)
      dmg = 0
    else
      if roll >= 100 - getap("HUIXIN")
        dmg = dmg * 2
        spincut(me)
        bigdamage(t, dmg)
      else
        damage(t, dmg)
      end
    end
    setmagic(me, 0)
    setxy(me, x, y)
  end
  getpower(them, dmg, 0)
  sleep(4)
end

function fireball
  begin()
  sleep(2)
  for t in them
    addsprite("fire", "fx", getx(1), gety(1))
    moveto("fx", getx(3), gety(3), 5)
    setloop("fx", 1)
    sleep(getframe("fx"))
    remove("fx")
    dmg = getap("POWHP") + getap("MOGONG") - getdp(t, "MOFANG") + random(5)
    damage(t, dmg)
  end
  finish()
end

function thunder
  begin()
  dmg = getap("POWHP") + getap("MOGONG") / 2
  for t in them
    addsprite("bolt", "fx", getnmx(t), 0)
    move("fx", getnmx(t), getnmy(t) - 10, 3)
    sleep(3)
    remove("fx")
    damage(t, dmg)
  end
  finish()
end

function judgement
  begin()
  addsprite("bolt", "fx", getwidth() / 2, 0)
  moveto("fx", getx(5), getheight() / 3, 4)
  remove("fx")
  dmg = getap("POWHP") / getlive(-1) + getap("MOGONG")
  for t in them
    bigdamage(t, dmg)
  end
  finish()
end

function heal
  begin()
  dmg = -getap("POWHP")
  glow()
  finish()
end

# Each target glows and shows dmg.
function glow
  for t in them
    addsprite("glow", "fx", getnmx(t), getnmy(t))
    sleep(getframe("fx"))
    remove("fx")
    damage(t, dmg)
  end
end

function healall
  begin()
  for t in them
    damage(t, -getap("POWHP"))
    damagemp(t, -getap("POWMP"))
  end
  getpower(them, -getap("POWHP"), -getap("POWMP"))
  sleep(4)
  setmagic(me, 0)
end

function dart
  me = getattack()
  them = getdefense()
  for t in them
    addsprite("fire", "fx", getnmx(me), getnmy(me))
    moveto("fx", getnmx(t), getnmy(t), 4)
    remove("fx")
    damage(t, getap("POWHP"))
  end
  getpower(them, getap("POWHP"), 0)
  sleep(4)
end

function antidote
  them = getdefense()
  jiedu(them)
  getpower(them, 0, 0)
  sleep(2)
end

# A spell's start and ends: the caster raises its arms; the targets take dmg, or only the turn's
# effects apply, and the caster lowers them.
function begin
  me = getattack()
  them = getdefense()
  setmagic(me, 2)
end

function finish
  getpower(them, dmg, 0)
  setmagic(me, 0)
  sleep(4)
end

function cast
  begin()
  sleep(3)
end

function done
  getpower(them, 0, 0)
  setmagic(me, 0)
end

function poison
  cast()
  spbuf(them, 0, 8, 3, 0)
  done()
end

function hypnosis
  cast()
  spbuf(them, 3, 0, 2, 1)
  done()
end

function regen
  cast()
  spbuf(them, 1, 10, 3, 2)
  done()
end

function confuse
  cast()
  spbuf(them, 5, 0, 3, 3)
  done()
end

# The first two actors are the party's roles, ROLE1 and ROLE2; a role still standing raises its
# arms.
function cheer
  if getdp("ROLE1", "HP") > 0
    setaction(0, 2)
  end
  if getdp("ROLE2", "HP") > 0
    setaction(1, 2)
  end
  cast()
  buf(them, "ATTACK", 10, 3, 4)
  done()
  setmagic(them, 0)
end

function dispel
  cast()
  delbuf(them)
  done()
end

function summon
  cast()
  addnpc(4, "fairy", 9)
  done()
end

function escape
  me = getattack()
  setmagic(me, 2)
  sleep(2)
end

# Enemy skills.
function roar
  me = getattack()
  setmagic(me, 2)
  say("山贼", "留下买路钱，饶你不死！")
  setmagic(me, 0)
  attack()
end

function flee
  me = getattack()
  say("野狼", "呜……")
  setxy(me, -20, getnmy(me))
  sleep(2)
  away(me)
end

# A summoned ally's skills; its target is a living role.
function fairyheal
  begin()
  dmg = -getap("POWMP") / 3
  glow()
  getpower(them, dmg, 0)
  setmagic(me, 0)
  sleep(3)
end

function fairylight
  begin()
  sleep(3)
  for t in them
    damagemp(t, -getap("POWHP") / 20)
  end
  getpower(them, 0, -getap("POWHP") / 20)
  setmagic(me, 0)
end
