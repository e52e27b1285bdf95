# Functions used by GameHostTest
function pauses
  for i in list()
    if i != "b"
      log(i)
      wait()
    end
  end
  log("done")
end

function args
  x = twice(20, "二十") + 1
  log(x, "是")
end

function walk
  n = 0
  for s in list()
    n = n + 1
    log(n, s)
  end
end
