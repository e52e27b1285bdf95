# The map script. "main" runs when the game starts; the others are the NPCs' talk functions and
# the defeat function of the chief's fight.

function main
  npc("npc", "villager", 200, 168)
  setbounds("villager", 160, 128, 96, 80)
  setlabel("villager", "talkvillager")
  npc("npc", "elder", 120, 40)
  setdirection("elder", 2)
  setlabel("elder", "talkelder")
  npc("npc", "guard", 232, 104)
  setdirection("guard", 1)
  setforceddirection("guard", 2)
  setlabel("guard", "talkguard")
  npc("chief", "chief", 312, 104)
  setdirection("chief", 3)
  setbarvalue("chief", 4)
  setlabel("chief", "talkchief")
  give(1, 0, 3)
  give(1, 1, 1)
  give(1, 2, 2)
  give(1, 3, 1)
  addmoney(50)
end

function talkvillager
  say("村民", "今天天气真好，我到处走走。")
end

function talkelder
  say("村长", "年轻人，东边的山贼头目十分凶悍。")
  say("村长", "野外常有野兽出没，受伤了就用道具吧。")
end

function talkguard
  say("卫兵", "我去巡逻一圈，你在这里等着。")
  walk("guard", 232, 72, 264, 72, 232, 72, 232, 104)
end

function talkchief
  say("山贼头目", "想过去？先问问我的兄弟们！")
  fight(0, "lost", 7, 7)
end

function lost
  say("村长", "你被山贼打败了，先好好休息吧。")
end
